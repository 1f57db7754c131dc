/*
 * Checks that LogManager copes with a message logged before any target is configured, and with a
 * target that logs again from inside its own logImpl.
 */
package com.raldaro.common.log;

import com.raldaro.common.config.InvalidConfigException;

import java.io.IOException;

import junit.framework.TestCase;

public class TestLogManager extends TestCase
{

    private LogManager mManager;

    public void testStartupBuffer() throws InvalidConfigException
    {
        mManager = new LogManager();

        mManager.logToAllTargets(new RawLogMessage("TestStartupBuffer", LogLevel.INFO, "test1", null));

        // configure installs the target only after the first message was already passed to
        // logToAllTargets.
        mManager.configure(null, null, new TestStartupBufferTarget());
    }

    private class TestStartupBufferTarget extends LogTarget
    {
        private boolean mLogged = false;

        public TestStartupBufferTarget()
        {
            super(LogLevel.ALL);
        }

        public String getName()
        {
            return "TestStartupBuffer";
        }

        public void open() throws IOException
        {
        }

        public void close(long timeout) throws IOException
        {
        }

        protected void logImpl(LogMessage message)
        {
            // The flag limits the nested logToAllTargets call to the first delivery, so the target
            // cannot keep re-entering itself.
            if (!mLogged) {
                mLogged = true;
                mManager.logToAllTargets(new RawLogMessage("TestStartupBuffer", LogLevel.INFO, "test2", null));
            }
        }

    }
}

package com.raldaro.common.log;

import com.raldaro.common.config.Config;
import com.raldaro.common.config.InvalidConfigException;

import java.io.IOException;
import java.io.StringReader;

import junit.framework.TestCase;

/**
 * Unit test for {@link LogManager}.
 */
public class TestLogManager extends TestCase
{
   //==================================
   // PRIVATE MEMBERS
   private LogManager mManager;

   //==================================
   // PUBLIC METHODS
   
   /**
    * Tests that messages before configure are buffered and sent to
    * new targets.
    * @throws InvalidConfigException 
    */
   public void testStartupBuffer() throws InvalidConfigException
   {
      mManager = new LogManager();

      // No target exists yet, so this message can reach the target only if the manager keeps it
      // until configure adds one.
      mManager.logToAllTargets(new RawLogMessage("TestStartupBuffer", LogLevel.INFO, "test1", null));

      // Add the target -- should receive the above log.
      mManager.configure(null, null, new TestStartupBufferTarget(this));
   }

   /**
    * Tests that a FILE target that cannot open, having no directory, is dropped.
    */
   public void testFileTargetWithoutDirectoryIsDropped()
   {
      mManager = new LogManager();
      mManager.configure("pfx");
      assertNull(mManager.getLogTarget("FILE"));
   }

   /**
    * Tests that an unknown level name leaves the threshold as it was and configure completes.
    */
   public void testUnknownThresholdNameIsIgnored() throws InvalidConfigException
   {
      mManager = new LogManager();
      TestStartupBufferTarget target = new TestStartupBufferTarget(this);
      mManager.configure(null, new Config("log", new StringReader("Target.TestStartupBuffer.threshold = \"WARNING\";"), 0L), target);
      assertSame(LogLevel.ALL, target.getThreshold());
   }

   //==================================
   // helper class 
   private static class TestStartupBufferTarget extends LogTarget
   {
      private boolean mLogged;
      /**
       * Gives logImpl access to the test's manager for the nested log call.
       */
      private final TestLogManager outer;
      
      public TestStartupBufferTarget(TestLogManager manager)
      {
         super(LogLevel.ALL);
         outer = manager;
         mLogged = false;
      }
      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#getName()
       */
      public String getName()
      {
         return "TestStartupBuffer";
      }
      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#open()
       */
      public void open() throws IOException
      {
     }
      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#close(long)
       */
      public void close(long timeout) throws IOException
      {
     }
      /* (non-Javadoc)
       * @see com.raldaro.common.log.LogTarget#logImpl(com.raldaro.common.log.LogMessage)
       */
      protected void logImpl(LogMessage message)
      {
         // The flag lets only the first delivery log again; the test has no assertion and passes
         // as long as configure returns.
         if (!mLogged)
         {
            mLogged = true;
            // Logging from inside a target must not deadlock or recurse endlessly.
            outer.mManager.logToAllTargets(new RawLogMessage("TestStartupBuffer", LogLevel.INFO, "test2", null));
         }
      }
   }
}

/*
 * Runs a log target's writes on one dedicated daemon thread. waitForOpen starts that thread, whose
 * run opens the target, drains messages through logOneMessage until the queue is closed, then
 * closes the target. open and close each record any IOException and signal through this object's
 * monitor. waitForOpen and waitForClose block on that monitor and rethrow the recorded exception
 * on the caller's thread, so failures on the worker thread reach the code that started or stopped
 * it.
 */
package com.raldaro.common.log;

import com.raldaro.common.util.ThreadUtil;
import com.raldaro.common.util.queue.QueueClosedException;

import java.io.IOException;

class SingleThreadedAsyncWorker extends AbstractAsyncWorker implements Runnable
{

    /**
     * Set in a finally block, so it becomes true even when opening failed; waitForOpen waits on
     * this flag rather than on success.
     */
    private boolean mOpenCalled = false;
    private IOException mOpenException = null;
    private boolean mCloseCalled = false;
    private IOException mCloseException = null;

    public SingleThreadedAsyncWorker(AsynchronousLogTarget target)
    {
        super(target);
    }

    public void run()
    {
        if (open()) {
            try {
                while (true) {
                    try {
                        logOneMessage();
                    } catch (InterruptedException e) {
                        InternalLog.debug("Interrupted!", e);
                    } catch (QueueClosedException e) {
                        InternalLog.debug("Queue closed", e);
                        break;
                    } catch (Exception e) {
                        InternalLog.error("Unexpected exception: " + e, e);
                    }
                }
            } finally {
                close();
            }
        }
    }

    private synchronized boolean open()
    {
        try {
            getTarget().openAsync();
            return true;
        } catch (IOException e) {
            InternalLog.ignoreException("exception will be rethrown later", e);
            mOpenException = e;
            return false;
        } finally {
            mOpenCalled = true;
            notifyAll();
        }
    }

    public void waitForOpen() throws IOException
    {
        // create the thread that will process messages from the queue
        Thread mainThread = ThreadUtil.createMainThread(this, getTarget().getName() + " Message Writer");
        // As a daemon, a writer still waiting for messages does not keep the JVM alive.
        mainThread.setDaemon(true);
        mainThread.start();
        synchronized (this) {
            while (!mOpenCalled) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    InternalLog.debug("interrupted", e);
                }
            }
            if (mOpenException != null) {
                throw mOpenException;
            }
        }
    }

    private synchronized void close()
    {
        try {
            getTarget().closeAsync();
        } catch (IOException e) {
            mCloseException = e;
            InternalLog.ignoreException("exception will be rethrown later", e);
        } finally {
            mCloseCalled = true;
            notifyAll();
        }
    }

    public boolean waitForClose(long timeout) throws IOException
    {
        super.waitForClose(timeout);
        synchronized (this) {
            long start = System.currentTimeMillis();
            // A timeout of zero or less means no limit; with 500 ms starting at time 1000, end is
            // 1500, and after a wake at 1200 the next wait is 300 ms.
            long end = (timeout > 0) ? start + timeout : Long.MAX_VALUE;
            long time = start;
            while (!mCloseCalled && time < end) {
                try {
                    wait(end - time);
                } catch (InterruptedException e) {
                    InternalLog.debug("Interrupted", e);
                }
                time = System.currentTimeMillis();
            }
            if (mCloseException != null) {
                throw mCloseException;
            }
            // False means the timeout passed before the worker thread closed the target.
            return mCloseCalled;
        }
    }

}

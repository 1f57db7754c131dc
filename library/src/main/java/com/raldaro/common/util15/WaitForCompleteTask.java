package com.raldaro.common.util15;

/**
 * WaitForCompleteTask is a glue Runnable used to notify clients when task
 * execution is complete.
 */
public class WaitForCompleteTask implements Runnable {
    
    private boolean mComplete = false;

    /**
     * Notified by executor when task is complete.
     */
    public synchronized void run()
    {
        // Set under the same monitor as the check in waitForComplete, so a run() that finishes
        // first is not missed.
        mComplete = true;
        notifyAll();
    }

    /**
     * Allows clients to wait for task completion.
     * 
     * @param timeout  max time to wait in milliseconds; 0 to wait forever.
     * 
     * @return true if the task was completed before timing out
     * 
     * @throws InterruptedException if the current thread is interrupted by another thread
     */
    public synchronized boolean waitForComplete(long timeout) throws InterruptedException
    {
        if (!mComplete)
        {
            // A single wait with no loop, so a timeout or spurious wakeup returns false before
            // completion. wait(0) waits with no time limit.
            wait(timeout);
        }
        return mComplete;
    }
}

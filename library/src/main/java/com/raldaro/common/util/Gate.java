package com.raldaro.common.util;

import com.raldaro.common.log.LogCategory;

/**
 * A synchronization primitive which blocks a number of threads until it is
 * opened. A gate may be open or closed at any time. Whenever a thread
 * <code>Gate.waitForOpen()</code>s on a Gate, if the gate is open, it proceeds,
 * otherwise it blocks until the gate is opened. If a gate is closed when
 * <code>Gate.open()</code> is called, all threads blocked waiting on
 * the gate are notified and continue; threads which subsequently call
 * <code>Gate.waitForOpen()</code> can proceed immediately.
 */

public final class Gate
{
    private static final LogCategory CAT = LogCategory.getInstance(Gate.class);

    /**
     * Once set, this is never reset, and it is only accessed under the object's monitor.
     */
    private boolean mOpened = false;

    /**
     * @return true if the gate is in an open state, false otherwise.
     */

    public synchronized boolean isOpen() {
      return mOpened;
    }

    /**
     * Opens the gate. This method must be called by a single thread only. A
     * gate, once opened, cannot be closed.
     */

    public synchronized void open() {
      mOpened = true;
      notifyAll();
    }

    /**
     * Blocks the thread until the gate is opened. When the method returns the
     * gate will be open. If the gate is in an open state when this method is
     * called, it returns immediately.
     */

    public synchronized void waitForOpen() {
      waitForOpen(0);
    }

    /**
     * Tries to wait for the gate to open for the specified period of time. If
     * the gate wasn't opened when the method returns then it may or may not be
     * open. If the gate is in an open state when this method is called, it
     * returns immediately.
     * 
     * @param aTimeout time to wait in milliseconds, or 0 to wait indefinitely
     */

    public synchronized void waitForOpen(long aTimeout) {
      boolean interrupted = false;
      // With no timeout, the loop re-waits after spurious wakeups until the gate is actually open.
      while (!mOpened) {
        try {
          wait(aTimeout);
          // With a timeout, any wakeup ends the wait, including a spurious one or the timeout
          // expiring. Callers must check isOpen() afterwards. An interrupt instead restarts a full
          // wait.
          if (aTimeout != 0) break;
        } catch (InterruptedException e) {
          CAT.ignoreException("Interrupted while waiting, will pass the interrupt to the current thread", e);
          interrupted = true;
        }
      }
      // The interrupt is restored only after the wait ends, so callers still see the flag.
      if (interrupted) Thread.currentThread().interrupt();
    }
}

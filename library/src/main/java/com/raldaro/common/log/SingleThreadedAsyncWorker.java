/*
 * Runs one daemon thread per target. That thread opens the target, drains messages until the queue
 * closes, then closes the target. waitForOpen starts the thread and blocks until opening has
 * finished, and waitForClose blocks until closing has finished. Exceptions from opening and
 * closing are caught on the worker thread, stored in fields guarded by this object's monitor, and
 * rethrown to whoever waits.
 */
package com.raldaro.common.log;

import com.raldaro.common.util.queue.QueueClosedException;

import java.io.IOException;

class SingleThreadedAsyncWorker extends AbstractAsyncWorker implements Runnable {
	
	private boolean mOpenCalled = false;
	private IOException mOpenException = null;
	private boolean mCloseCalled = false;
	private IOException mCloseException = null;
	
	public SingleThreadedAsyncWorker(AsynchronousLogTarget target) {
		super(target);
	}
	
	public void run() {
		// If opening fails, the loop never runs and close() is not called.
		if (open()) {
			try {
				for (;;) {
					try {
						logOneMessage();
					} catch (InterruptedException e) {
						InternalLog.debug("Interrupted!", e);
					} catch (QueueClosedException e) {
						// queue was closed; we're done here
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
	
	private synchronized boolean open() {
		try {
			getTarget().openAsync();
			return true;
		} catch (IOException e) {
			InternalLog.ignoreException("exception will be rethrown later", e);
			mOpenException = e;
			return false;
		} catch (RuntimeException e) {
			InternalLog.ignoreException("exception will be rethrown later", e);
			mOpenException = new IOException(e);
			return false;
		} finally {
			// Set in finally so waitForOpen also wakes when opening fails; a runtime exception is
			// rethrown to the caller as an IOException.
			mOpenCalled = true;
			notifyAll();
		}
	}

	public void waitForOpen() throws IOException {
		Thread thread = new Thread(this, getTarget().getName() + " Message Writer");
		thread.setDaemon(true); // so we don't block application shutdown
		thread.start();

		synchronized (this) {
			// The flag is re-checked after every wake-up, and interrupts are ignored, so this
			// returns only once open() has finished.
			for (; !mOpenCalled;) {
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

	private synchronized void close() {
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
	
	public boolean waitForClose(long timeoutMillis) throws IOException {
		// The base-class wait runs first. This then waits for the worker's close() to set its
		// flag.
		super.waitForClose(timeoutMillis);
		synchronized (this) {
			long now = System.currentTimeMillis();
			// A timeout of 0 or less means no limit. With a timeout of 500 and now=1000, endTime
			// is 1500, and each wait lasts only for the time remaining.
			long endTime = (timeoutMillis > 0) ? now + timeoutMillis : Long.MAX_VALUE;
			while (!mCloseCalled && now < endTime) {
				try {
					wait(endTime - now);
				} catch (InterruptedException e) {
					InternalLog.debug("Interrupted", e);
				}
				now = System.currentTimeMillis();
			}
			if (mCloseException != null) {
				throw mCloseException;
			}
			// Returns false if the timeout ran out before close() finished.
			return mCloseCalled;
		}
	}

}

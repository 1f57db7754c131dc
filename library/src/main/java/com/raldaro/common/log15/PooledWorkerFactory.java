package com.raldaro.common.log15;

import com.raldaro.common.log.AbstractAsyncWorker;
import com.raldaro.common.log.AsyncWorkerFactory;
import com.raldaro.common.log.AsynchronousLogTarget;
import com.raldaro.common.log.InternalLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 * Instances of this class produce lightweight asynchronous workers that use a
 * managed thread pool as their executor.
 */
public class PooledWorkerFactory implements AsyncWorkerFactory {
	/**
	 * Constructs a new factory that produces instances that send their output
	 * out through the specified thread pool.
	 * 
	 * @param threadPool
	 *            the thread pool executor used to send messages out to the log
	 *            target devices.
	 */
	public PooledWorkerFactory(Executor threadPool) {
		mThreadPool = threadPool;

		Runnable flushTask = new FlushWorkersTask();
		// The flush task occupies one pool thread for as long as it runs, and ends only when that
		// thread is interrupted.
		mThreadPool.execute(flushTask);
	}

	/**
	 * Creates a pooled asynchronous worker that manipulates log messages and
	 * passes them on to the target passed in.
	 * 
	 * @param target
	 *            the log target to pass messages through to.
	 */
	public AbstractAsyncWorker createWorker(AsynchronousLogTarget target) {
		return new PooledAsyncWorker(this, target);
	}

	/**
	 * Gets the thread pool executor used by pooled workers maintained by this
	 * factory.
	 * 
	 * @return the thread pool used to launch new endpoint worker tasks.
	 */
	public Executor getThreadPool() {
		return mThreadPool;
	}

	/**
	 * Adds a worker that wants the flush tasks to call <code>flush</code>
	 * periodically.
	 * 
	 * @param worker
	 *            the worker needing flushes.
	 */
	public void addFlushableWorker(PooledAsyncWorker worker) {
		synchronized (mWorkersToFlush) {
			mWorkersToFlush.add(worker);
		}
	}

	/**
	 * Removes a worker that no longer want the flush tasks to call
	 * <code>flush</code> periodically.
	 * 
	 * @param worker
	 *            the worker who's flush service is no longer needed.
	 */
	public void removeFlushableWorker(PooledAsyncWorker worker) {
		synchronized (mWorkersToFlush) {
			mWorkersToFlush.remove(worker);
		}
	}

	/**
	 * Returns a copy of the set of flushable workers that we want to invoke on
	 * a regular basis.
	 * 
	 * @return a copy of the set.
	 */
	private Collection getFlushableWorkers() {
		synchronized (mWorkersToFlush) {
			// A copy lets flushing happen outside the lock, so add and remove are not blocked
			// during a flush pass and the iteration cannot be disturbed by them.
			return new ArrayList(mWorkersToFlush);
		}
	}

	private class FlushWorkersTask implements Runnable {
		/**
		 * Runs the task giving the pooled workers a chance to flush, and then
		 * sleeping for a few seconds, until interrupted.
		 */
		public void run() {
			try {
				flushUntilInterrupted();
			} catch (InterruptedException e) {
				InternalLog.debug("Interrupted, exiting", e);
			}
		}

		private void flushUntilInterrupted() throws InterruptedException {
			// Thread.interrupted clears the flag. An interrupt during sleep ends the loop through
			// the exception instead.
			while (!Thread.interrupted()) {
				Collection workers = getFlushableWorkers();
				Iterator iter = workers.iterator();
				while (iter.hasNext()) {
					PooledAsyncWorker worker = (PooledAsyncWorker) iter.next();
					flushWorker(worker);
				}

				// Workers are flushed every 2 seconds, plus the time the flush pass takes.
				Thread.sleep(FLUSH_SLEEP_TIME);
			}
		}

		/**
		 * Throwable is caught so that one failing worker never ends the loop for all the others.
		 */
		private void flushWorker(PooledAsyncWorker worker) {
			try {
				worker.flush();
			} catch (Throwable t) {
				// don't want an error to loop
				// forever--we may have tried flushing a closed worker
				InternalLog.ignoreException(
						"tried flushing a closed worker", t);
			}

		}
	}

	private final Executor mThreadPool;
	/**
	 * A set, so registering the same worker twice keeps one entry and a single remove unregisters
	 * it.
	 */
	private final HashSet mWorkersToFlush = new HashSet();

	private static final long FLUSH_SLEEP_TIME = 2 * 1000;
}

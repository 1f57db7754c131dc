package com.raldaro.common.log15;

import com.raldaro.common.log.AbstractAsyncWorker;
import com.raldaro.common.log.AsynchronousLogTarget;
import com.raldaro.common.log.InternalLog;
import com.raldaro.common.log.LogMessage;
import com.raldaro.common.util.queue.QueueClosedException;
import com.raldaro.common.util15.PipelineExecutor;
import com.raldaro.common.util15.WaitForCompleteTask;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * <b>INTERNAL USE ONLY</b>. This class is an interface between a single queue
 * workers and a pooled executor. Instances of this class must be produced use
 * the {@link PooledWorkerFactory}.
 * 
 * @see PooledWorkerFactory
 */
public class PooledAsyncWorker extends AbstractAsyncWorker {
	/**
	 * Creates a new pooled asynchronous worker.
	 * 
	 * @param parent
	 *            the parent factory to allow this worker to access the thread
	 *            pool.
	 * @param target
	 *            the target this worker manages.
	 */
	public PooledAsyncWorker(PooledWorkerFactory parent,
			AsynchronousLogTarget target) {
		super(target);

		mParentFactory = parent;

		Executor threadPool = mParentFactory.getThreadPool();
		// Each worker wraps the factory's shared pool in its own PipelineExecutor. waitForClose
		// watches the queue size of this executor.
		mPipelineExecutor = new PipelineExecutor(threadPool);
		mTarget = target;
	}

	/**
	 * Enqueues the message and schedules a task on the pipeline executor to
	 * log it.
	 * 
	 * <p>
	 * This method is not intended to be called from user code.
	 * 
	 * @param message
	 *            the message to enqueue.
	 */
	public void enqueue(LogMessage message) {
		super.enqueue(message);
		// One task is scheduled per enqueued message. The same Runnable is reused, and each run
		// logs one message.
		mPipelineExecutor.execute(mLogTask);
	}

	/**
	 * Flushes any output buffers.
	 * 
	 * @exception IOException
	 *                on I/O error.
	 */
	protected void flush() throws IOException {
		super.flush();
	}

	/**
	 * Opens the target log and registers this worker with the parent factory
	 * for periodic flushing.
	 * 
	 * @exception IOException
	 *                if the target was not successfully opened.
	 */
	public void waitForOpen() throws IOException {
		mTarget.openAsync();
		// Registration for periodic flushing happens only after the target has opened.
		mParentFactory.addFlushableWorker(this);
	}

	/**
	 * Waits for the asynchronous log target to shut down. The log target will
	 * stop delivering messages, close any open log devices and exit.
	 * 
	 * @param timeout
	 *            milliseconds to wait for messages to be delivered before
	 *            closing the output.
	 * @return true if the target was successfully closed before the
	 *         <I>timeout</I> period elapsed.
	 * @exception IOException
	 *                on I/O error propagated from closing the target log.
	 */
	public boolean waitForClose(long timeout) throws IOException {
		try {
			// Polling happens every 500 ms, so this wait can run up to about 500 ms past the
			// timeout.
			long expire = System.currentTimeMillis() + timeout;
			while (mPipelineExecutor.getQueueSize() != 0
					&& System.currentTimeMillis() < expire) {
				// give worker pool time to complete
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// The interrupt is logged and the loop keeps waiting until the queue drains or
					// the time expires.
					InternalLog
							.debug(
									"Interrupted while waiting for pooled worker tasks to complete.",
									e);
				}
			}

			int remainingWorkers = mPipelineExecutor.getQueueSize();
			if (remainingWorkers != 0) {
				InternalLog
						.warn("Timed out waiting for remaining "
								+ remainingWorkers
								+ " pooled worker tasks to complete.");
			}

			// The result of the superclass wait is ignored. This method returns only whether the
			// close task completed.
			super.waitForClose(timeout);
		} finally {
			// This is in finally so the flush task stops calling this worker even if the wait
			// above throws.
			mParentFactory.removeFlushableWorker(this);
		}
		
		// close the target on the pipeline executor and wait for it to finish;
		// an IOException from closing is rethrown on this thread
		final IOException[] holder = new IOException[] { null };
		WaitForCompleteTask task = new WaitForCompleteTask() {
			public void run() 
			{
				try {
					mTarget.closeAsync();
				} catch (IOException e) {
					InternalLog
							.ignoreException("will be rethrown from main thread's context", e);
					holder[0] = e;
				}
				// This runs whether or not closing threw.
				super.run();
			}
		};
		mPipelineExecutor.execute(task);
		
		boolean complete = false;
		
		try {
			// The timeout is applied again here, so closing can take about twice the timeout in
			// total.
			complete = task.waitForComplete(timeout);
		} catch (InterruptedException e) {
			InternalLog.debug("interrupted", e);
		}

		if (holder[0] != null) throw holder[0];

		return complete;
	}

	/**
	 * A single log task logs one message from the backlog queue.
	 */
	private final Runnable mLogTask = new Runnable() {
		// Every exception is caught so that one failed message never escapes into the pool thread.
		public void run() {
			try {
				logOneMessage();
			} catch (InterruptedException e) {
				InternalLog.debug("Interrupted!", e);
			} catch (QueueClosedException e) {
				InternalLog.debug("Queue closed", e);
			} catch (Exception e) {
				InternalLog.error("Unexpected exception: " + e, e);
			}
		}
	};

	private final PooledWorkerFactory mParentFactory;
	private final PipelineExecutor mPipelineExecutor;
	private final AsynchronousLogTarget mTarget;
}

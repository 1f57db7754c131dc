package com.raldaro.common.log;

import java.io.IOException;

/**
 * logImpl hands messages to a worker, which calls the *Async methods. Messages are accepted only
 * between open and close.
 */
public abstract class AsynchronousLogTarget extends LogTarget {

    private static final LogCategory CAT = LogCategory.getInstance(AsynchronousLogTarget.class);

    private final AsyncWorkerFactory mWorkerFactory;
    private AbstractAsyncWorker mWorker = null;

    /** @see #setOverloadQueueSize */
    private int mOverloadQueueSize = 10000;

    /** @see #setOverloadThreadHistory */
    private int mOverloadThreadHistory = 40;

    /** @see #setOverloadThreshold */
    private LogLevel mOverloadThreshold = LogLevel.VERBOSE;

    protected AsynchronousLogTarget(LogLevel threshold)
    {
        this(threshold, AsyncWorkerFactory.DEFAULT);
    }

    protected AsynchronousLogTarget(LogLevel threshold, AsyncWorkerFactory workerFactory)
    {
        super(threshold);
        mWorkerFactory = workerFactory;
    }

    /**
     * Specifies the number of messages that can be queued before the queue is
     * considered overloaded. An overload queue will discard
     * less-important messages, but will not discard messages at or above the
     * overload threshold. If this value is less than or equal to 0, then
     * overload protection is disabled.
     *
     * @return the number of messages that can be queued before the queue is
     *         considered overloaded
     */
    public synchronized int getOverloadQueueSize()
    {
        return mOverloadQueueSize;
    }

    /**
     * Specifies a new overload queue size. Setting this value to less than or
     * equal to 0 disables the overload protection feature.
     *
     * @param overloadQueueSize a new overload queue size; set to <= 0 to
     *        disable overload protection
     *
     * @see #getOverloadQueueSize
     */
    public synchronized void setOverloadQueueSize(int overloadQueueSize)
    {
        mOverloadQueueSize = overloadQueueSize;
    }

    /**
     * Specifies the number of messages to include in a thread's message
     * history when the queue is overloaded. This value determines the size
     * of the circular buffer used per thread when saving history.
     *
     * @return the thread history preserved upon an interesting message being
     *         received
     */
    public synchronized int getOverloadThreadHistory()
    {
        return mOverloadThreadHistory;
    }

    /**
     * Specifies the thread history to preserve upon encountering a message with
     * matching or more important log level.
     *
     * @param overloadThreadHistory the thread history to save
     *
     * @see #getOverloadThreadHistory
     */
    public synchronized void setOverloadThreadHistory(int overloadThreadHistory)
    {
        mOverloadThreadHistory = overloadThreadHistory;
    }

    /**
     * Obtains the log level threshold used to determine interesting messages
     * when in the overloaded state. When the queue is overloaded, only
     * messages below this threshold are dropped. Messages of this or more
     * important log level are considered interesting and are logged with the
     * interemdiate thread histories.
     *
     * @return the log level threshold for determine interest
     */
    public synchronized LogLevel getOverloadThreshold()
    {
        return mOverloadThreshold;
    }

    /**
     * Specifies the log level threshold to use when determing whether or not
     * a log message is interesting when an overloaded condition exists.
     *
     * @param overloadThreshold the log level threshold to use for determining
     *        interest
     *
     * @see #getOverloadThreshold
     */
    public synchronized void setOverloadThreshold(LogLevel overloadThreshold)
    {
        mOverloadThreshold = overloadThreshold;
    }

    public void open() throws IOException
    {
        synchronized (this) {
            // Calling open again once a worker is assigned does nothing.
            if (mWorker != null) {
                return;
            }
        }

        // create it
        final AbstractAsyncWorker worker = mWorkerFactory.createWorker(this);

        // The worker is created and opened without holding this target's monitor.
        worker.waitForOpen();

        // now assign and run.
        synchronized (this) {
            // The worker is published only after waitForOpen returns, so logImpl never enqueues to
            // an unopened worker.
            mWorker = worker;
        }
    }

    public void close(long timeout) throws IOException
    {
        // Do NOT synchronized on this, otherwise we can deadlock between the
        // thread that calls close() on the target and the thread that closes
        // on the target's writer's queue.
        AbstractAsyncWorker worker;
        synchronized (this) {
            if (mWorker == null) {
                return;
            }

            // The worker is taken and cleared under the lock, so only one close call gets it, and
            // later logImpl calls drop their messages.
            worker = mWorker;
            mWorker = null;
        }
        final boolean closeCalled = worker.waitForClose(timeout);

        if (CAT.isDebugEnabled()) {
            // A timed-out close is reported only when debug logging is enabled.
            if (!closeCalled) {
                internalLogDebug("Timeout while waiting for empty MessageWriter queue on " + getName() + " log target");
            }
        }
    }

    protected void logImpl(LogMessage message)
    {
        AbstractAsyncWorker worker;
        // The worker is read under the lock, but enqueue runs without holding the monitor.
        synchronized (this) {
            worker = mWorker;
        }

        // Before open or after close, messages are silently dropped.
        if (worker == null) {
            return;
        }

        worker.enqueue(message);
    }

    public abstract void openAsync() throws IOException;

    public abstract void logAsync(LogMessage message) throws IOException;

    public abstract void flushAsync() throws IOException;

    public abstract void closeAsync() throws IOException;

}

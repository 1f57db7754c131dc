package com.raldaro.common.log;

import com.raldaro.common.util.CircularBuffer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Drives one target's queue: each logOneMessage call flushes, drains a batch while overloaded, or
 * waits for one message. Only the queue is synchronized, so the other fields stay consistent only
 * if a single thread calls logOneMessage.
 */
public abstract class AbstractAsyncWorker {
    private static final LogCategory CAT = LogCategory.getInstance(AbstractAsyncWorker.class);

    /** Maximum amount of time to wait between queue flushes */
    private static final long MIN_FLUSH_INTERVAL_MS = 5000;

    private final AsynchronousLogTarget mTarget;
    private final LogMessageQueue mQueue = new LogMessageQueue();
    private final HashMap mOverloadBuffersByThread = new HashMap();

    private long mLastFlush = 0;
    private boolean mOverloaded = false;

    protected AbstractAsyncWorker(AsynchronousLogTarget target) {
        mTarget = target;
    }

    protected AsynchronousLogTarget getTarget()
    {
        return mTarget;
    }

    /**
     * Logs the next message in queue, if one arrives within the next five
     * seconds, after which data is automatically flushed.
     */
    protected void logOneMessage() throws IOException, InterruptedException {
        // 
        // Note: this method does not synchronize anything other than the queue
        //       (which is thread safe itself)
        // 

        final long now = System.currentTimeMillis();
        // mLastFlush starts at 0, so the first call always flushes. If the last flush was at 10000
        // and now is 12000, the dequeue below waits at most 3000 ms.
        final long nextFlush = mLastFlush + MIN_FLUSH_INTERVAL_MS;
        LogMessage msg;
        if (now >= nextFlush) {
            // Time to flush the data
            flush();

            // Are we overloaded?
            int overloadSize = mTarget.getOverloadQueueSize();
            // Overload is only detected right after a flush, so at most once per interval. A size
            // of 0 or less never triggers it.
            if ((overloadSize > 0) && (mQueue.size() >= overloadSize)) {
                mOverloaded = true;
                log(CAT.getMessage("overload", new Object[] { mTarget.getName(), new Integer(mQueue.size()) }, null));
            }
        } else if (mOverloaded) {
            // Fetch all available messages from the queue
            final LogMessage[] msgs = mQueue.dequeueBatch();
            // A null batch means the queue has drained. That ends the overloaded state and
            // discards the per-thread histories.
            if (msgs != null) {
                for (int i = 0; i < msgs.length; i++) {
                    msg = msgs[i];
                    buffer(msg, mTarget.getOverloadThreshold());
                }
            } else {
                mOverloaded = false;
                mOverloadBuffersByThread.clear();
                log(CAT.getMessage("normalcy", new Object[] { mTarget.getName() }, null));
            }
        } else {
            // Not overloaded, so make sure we don't wait past flush time.
            msg = mQueue.dequeue(nextFlush - now);
            if (msg != null) {
                log(msg);
            }
        }
    }

    private void log(LogMessage msg) throws IOException
    {
        mTarget.logAsync(msg);

        // Messages at ERROR or above are flushed at once rather than at the next interval.
        if (msg.getLevel().isGreaterThanOrEqualTo(LogLevel.ERROR)) {
            flush();
        }
    }

    private void buffer(LogMessage msg, LogLevel threshold) throws IOException 
    {
        // Get (or create) the circular buffer for the thread
        CircularBuffer history = (CircularBuffer) mOverloadBuffersByThread.get(msg.getThreadName());
        // There is one history per thread name, sized when first seen; later size changes do not
        // resize existing buffers.
        if (history == null) {
            history = new CircularBuffer(mTarget.getOverloadThreadHistory());
            mOverloadBuffersByThread.put(msg.getThreadName(), history);
        }

        // A message carrying a throwable counts as interesting even below the threshold.
        if (msg.getLevel().isLessThan(threshold) && (msg.getThrowable() == null)) {
            // Add less-important and non-throwing messages to the history
            history.add(msg);
        } else {
            // Log interesting message and discard history.
            log(CAT.getMessage("interestingMessage", null, null));

            for (Iterator it = history.iterator(); it.hasNext(); ) {
                try {
                    log((LogMessage) it.next());
                } catch (IOException e) {
                    // Don't rethrow IOException from history: by convention
                    // doing so indicates a failure to QUEUE a message, not WRITE
                    // a message.
                    InternalLog.error("Unexpected exception: " + e, e);
                }
            }
            // The history is cleared after replay so the same messages are not written again with
            // the next interesting message.
            history.clear();
            log(msg);
        }
    }

    public void waitForOpen() throws IOException {
    }

    protected void flush() throws IOException {
        try {
            mTarget.flushAsync();
        } finally {
            // The timestamp is set even when flushAsync throws, so a failing target is retried
            // once per interval, not on every call.
            mLastFlush = System.currentTimeMillis();
        }
    }

    /**
     * Closes the queue; always reports success.
     */
    public boolean waitForClose(long timeout) throws IOException {
        // The timeout is not used here.
        mQueue.close();
        return true;
    }

    public void enqueue(LogMessage msg)
    {
        mQueue.enqueue(msg);
    }
}

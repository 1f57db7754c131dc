package com.raldaro.common.log;

import com.raldaro.common.util.queue.QueueClosedException;

import java.util.LinkedList;

/**
 * The unbounded queue of messages waiting for an asynchronous target's worker. Once closed it
 * accepts nothing more, hands out what remains, and then throws QueueClosedException.
 */
class LogMessageQueue {

    private final LinkedList mMessages = new LinkedList();
    private boolean mClosed = false;

    /**
     * Adds the message; a message enqueued after close is dropped.
     */
    public synchronized void enqueue(LogMessage message) {
        if (mClosed) {
            return;
        }
        mMessages.addLast(message);
        notifyAll();
    }

    /**
     * Takes the oldest message, waiting at most the given time for one.
     *
     * @return the message, or null when none arrived in time
     * @throws QueueClosedException if the queue is closed and empty
     */
    public synchronized LogMessage dequeue(long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (mMessages.isEmpty()) {
            if (mClosed) {
                throw new QueueClosedException();
            }
            final long remaining = end - System.currentTimeMillis();
            if (remaining <= 0) {
                return null;
            }
            wait(remaining);
        }
        return (LogMessage) mMessages.removeFirst();
    }

    /**
     * Takes all queued messages without waiting.
     *
     * @return the messages, oldest first, or null when the queue is empty
     */
    public synchronized LogMessage[] dequeueBatch() {
        if (mMessages.isEmpty()) {
            return null;
        }
        final LogMessage[] messages = (LogMessage[]) mMessages.toArray(new LogMessage[mMessages.size()]);
        mMessages.clear();
        return messages;
    }

    public synchronized int size() {
        return mMessages.size();
    }

    public synchronized void close() {
        mClosed = true;
        notifyAll();
    }

}

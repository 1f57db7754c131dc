package com.raldaro.common.util.queue;

/**
 * A first-in, first-out queue shared between threads.
 */
public interface Queue
{
    /**
     * Adds an object at the back of the queue.
     *
     * @throws QueueClosedException if the queue is closed
     */
    void enqueue(Object obj);

    /**
     * Takes the object at the front of the queue, waiting while the queue is empty.
     *
     * @throws QueueClosedException if the queue is closed and empty
     */
    Object dequeue() throws InterruptedException;

    /**
     * Closes the queue: later enqueues fail, and waiting dequeuers wake up.
     */
    void close();
}

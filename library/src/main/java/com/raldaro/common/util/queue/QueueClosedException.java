package com.raldaro.common.util.queue;

/**
 * Thrown by a {@link Queue} that has been closed: on enqueue, and on dequeue once it is empty.
 */
public class QueueClosedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public QueueClosedException()
    {
    }
}

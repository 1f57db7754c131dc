/*
 * A blocking FIFO queue guarded by one private lock: enqueue appends and wakes waiters, and
 * dequeue waits for an element. After close, enqueue throws, but dequeue still drains the
 * remaining elements before throwing QueueClosedException.
 */
package com.raldaro.common.util.queue;

import java.util.LinkedList;

/**
 * An unbounded {@link Queue} backed by a linked list.
 */
public class ListQueue implements Queue
{
    private final LinkedList mList = new LinkedList();
    private final Object mSynchObject = new Object();
    private boolean mClosed;

    public void enqueue(Object obj)
    {
        synchronized (mSynchObject)
        {
            if (mClosed)
            {
                throw new QueueClosedException();
            }
            mList.addLast(obj);
            // Dequeuers wait only on an empty list, so waking them on the step from empty to one
            // element is enough; notifyAll wakes every waiter.
            if (mList.size() == 1)
            {
                mSynchObject.notifyAll();
            }
        }
    }

    public Object dequeue() throws InterruptedException
    {
        synchronized (mSynchObject)
        {
            while (mList.isEmpty())
            {
                if (mClosed)
                {
                    throw new QueueClosedException();
                }
                mSynchObject.wait();
            }
            return mList.removeFirst();
        }
    }

    public void close()
    {
        synchronized (mSynchObject)
        {
            if (!mClosed)
            {
                mClosed = true;
                // Wakes blocked dequeuers so they see the flag and throw rather than wait forever.
                mSynchObject.notifyAll();
            }
        }
    }
}

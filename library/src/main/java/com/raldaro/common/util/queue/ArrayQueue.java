/*
 * A FIFO queue kept in a circular array: enqueue blocks while it is full unless the array may
 * grow, dequeue blocks while it is empty, and close wakes every waiter. All state is guarded by
 * one private monitor that producers and consumers both wait on, so wakeups use notifyAll.
 */
package com.raldaro.common.util.queue;

import com.raldaro.common.log.LogCategory;

public class ArrayQueue implements Queue
{
    private static final LogCategory CAT = LogCategory.getInstance(ArrayQueue.class);

    /**
     * mFront indexes the oldest item and mBack the newest; mBack starts at -1 so the first item
     * lands at index 0.
     */
    private int mFront;
    private int mBack;
    private int mSize;
    private int mCapacity;
    private Object[] mArray;
    private final Object mSynchObject = new Object();
    private boolean mClosed;
    private boolean mCanGrow;

    public ArrayQueue(int capacity, boolean canGrow)
    {
        mArray = new Object[capacity];
        mCapacity = capacity;
        mFront = 0;
        mBack = -1;
        mSize = 0;
        mCanGrow = canGrow;
    }

    public void enqueue(Object obj)
    {
        synchronized (mSynchObject)
        {
            //wait for space to become available
            while ((mSize == mCapacity) && (!mClosed))
            {
                // A growable queue never waits here: the array doubles and the loop then sees free
                // space.
                if (mCanGrow)
                {
                    growArray();
                }
                else
                {
                    try
                    {
                        mSynchObject.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // The interrupt status is restored and the wait is abandoned without
                        // enqueuing.
                        CAT.debug("Interrupted", e);
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("Interrupted while waiting for space", e);
                    }
                }
            }
            if (mClosed)
            {
                throw new QueueClosedException();
            }
            // Wraps around, so with capacity 4 and mBack at 3 the next item goes to index 0.
            mBack = (mBack + 1) % mCapacity;
            mArray[mBack] = obj;
            mSize++;
            // Only the step up from empty can leave dequeuers waiting.
            if (mSize == 1)
            {
                //wake up all and decide who takes
                mSynchObject.notifyAll();
            }
        }
    }

    public Object dequeue() throws InterruptedException
    {
        synchronized (mSynchObject)
        {
            while (mSize == 0)
            {
                // Closing fails a dequeue only once the queue is empty, so items stored before
                // close are still handed out.
                if (mClosed)
                {
                    throw new QueueClosedException();
                }
                else
                {
                    mSynchObject.wait();
                }
            }
            Object val = mArray[mFront];
            mArray[mFront] = null;
            mFront = (mFront + 1) % mCapacity;
            mSize--;
            // The queue was full before this take, so enqueuers may be waiting for space.
            if (mSize + 1 == mCapacity)
            {
                //there was no space before, so notify!
                mSynchObject.notifyAll();
            }
            return val;
        }
    }

    public void close()
    {
        synchronized (mSynchObject)
        {
            if (!mClosed)
            {
                mClosed = true;
                mSynchObject.notifyAll();
            }
        }
    }

    private void growArray()
    {
        Object[] newArray = new Object[mCapacity * 2];
        //copy elements
        if (mBack >= mFront)
        {
            System.arraycopy(mArray, mFront, newArray, 0, mSize);
        }
        else
        {
            System.arraycopy(mArray, mFront, newArray, 0, mArray.length
                    - mFront);
            System.arraycopy(mArray, 0, newArray, mArray.length - mFront,
                    mBack + 1);
        }
        mFront = 0;
        mBack = mSize - 1;
        mArray = newArray;
        mCapacity *= 2;
    }

}

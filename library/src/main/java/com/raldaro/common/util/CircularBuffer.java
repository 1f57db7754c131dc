package com.raldaro.common.util;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A fixed-size, append-only Collection: once full, each add evicts the oldest element. Nulls are
 * stored like any other element, and iteration runs from the oldest element to the newest. Not
 * synchronized.
 */
public class CircularBuffer extends AbstractCollection
{
    private final Object[] mElements;
    /** Index of the oldest element. */
    private int mStart;
    private int mSize;

    /**
     * @param capacity the number of elements the buffer keeps
     */
    public CircularBuffer(int capacity)
    {
        mElements = new Object[capacity];
    }

    public boolean add(Object o)
    {
        mElements[(mStart + mSize) % mElements.length] = o;
        if (mSize < mElements.length)
        {
            mSize++;
        }
        else
        {
            mStart = (mStart + 1) % mElements.length;
        }
        return true;
    }

    /**
     * Not supported: the buffer is append only.
     */
    public boolean remove(Object o)
    {
        throw new UnsupportedOperationException();
    }

    public void clear()
    {
        for (int i = 0; i < mElements.length; i++)
        {
            mElements[i] = null;
        }
        mStart = 0;
        mSize = 0;
    }

    public int size()
    {
        return mSize;
    }

    public Iterator iterator()
    {
        return new Iterator()
        {
            private int mIndex;

            public boolean hasNext()
            {
                return mIndex < mSize;
            }

            public Object next()
            {
                if (mIndex >= mSize)
                {
                    throw new NoSuchElementException();
                }
                return mElements[(mStart + mIndex++) % mElements.length];
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }
}

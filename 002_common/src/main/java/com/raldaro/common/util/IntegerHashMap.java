package com.raldaro.common.util;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A hash map with primitive <code>int</code> keys, which saves boxing each key. Not synchronized.
 */
public class IntegerHashMap
{
    private static final int DEFAULT_CAPACITY = 16;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    private final float mLoadFactor;
    private Entry[] mTable;
    private int mSize;
    private int mThreshold;

    public IntegerHashMap()
    {
        this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    /**
     * @param initialCapacity the number of buckets to start with
     * @param loadFactor the ratio of entries to buckets at which the table doubles
     */
    public IntegerHashMap(int initialCapacity, float loadFactor)
    {
        mLoadFactor = loadFactor;
        mTable = new Entry[Math.max(initialCapacity, 1)];
        mThreshold = (int) (mTable.length * loadFactor);
    }

    private static int indexFor(int key, int length)
    {
        return (key & 0x7FFFFFFF) % length;
    }

    public Object get(int key)
    {
        Entry e = getEntry(key);
        return e == null ? null : e.mValue;
    }

    public boolean containsKey(int key)
    {
        return getEntry(key) != null;
    }

    private Entry getEntry(int key)
    {
        for (Entry e = mTable[indexFor(key, mTable.length)]; e != null; e = e.mNext)
        {
            if (e.mKey == key)
            {
                return e;
            }
        }
        return null;
    }

    /**
     * @return the value the key had before, or null
     */
    public Object put(int key, Object value)
    {
        Entry e = getEntry(key);
        if (e != null)
        {
            Object old = e.mValue;
            e.mValue = value;
            return old;
        }
        if (mSize >= mThreshold)
        {
            resize(mTable.length * 2);
        }
        int index = indexFor(key, mTable.length);
        mTable[index] = new Entry(key, value, mTable[index]);
        mSize++;
        return null;
    }

    private void resize(int newLength)
    {
        Entry[] newTable = new Entry[newLength];
        for (int i = 0; i < mTable.length; i++)
        {
            Entry e = mTable[i];
            while (e != null)
            {
                Entry next = e.mNext;
                int index = indexFor(e.mKey, newLength);
                e.mNext = newTable[index];
                newTable[index] = e;
                e = next;
            }
        }
        mTable = newTable;
        mThreshold = (int) (newLength * mLoadFactor);
    }

    /**
     * @return the value the key had, or null
     */
    public Object remove(int key)
    {
        int index = indexFor(key, mTable.length);
        Entry prev = null;
        for (Entry e = mTable[index]; e != null; prev = e, e = e.mNext)
        {
            if (e.mKey == key)
            {
                if (prev == null)
                {
                    mTable[index] = e.mNext;
                }
                else
                {
                    prev.mNext = e.mNext;
                }
                mSize--;
                return e.mValue;
            }
        }
        return null;
    }

    /**
     * @return a copy of the keys, in no particular order
     */
    public int[] keySet()
    {
        int[] keys = new int[mSize];
        int i = 0;
        for (Iterator it = new EntryIterator(); it.hasNext();)
        {
            keys[i++] = ((Entry) it.next()).mKey;
        }
        return keys;
    }

    /**
     * @return a view of the {@link Entry} objects; its iterator supports remove
     */
    public Set entrySet()
    {
        return new AbstractSet()
        {
            public Iterator iterator()
            {
                return new EntryIterator();
            }

            public int size()
            {
                return mSize;
            }
        };
    }

    /**
     * @return a view of the values; its iterator supports remove
     */
    public Collection values()
    {
        return new AbstractCollection()
        {
            public Iterator iterator()
            {
                return new EntryIterator()
                {
                    public Object next()
                    {
                        return ((Entry) super.next()).mValue;
                    }
                };
            }

            public int size()
            {
                return mSize;
            }
        };
    }

    /**
     * A key and its value.
     */
    public static class Entry
    {
        private final int mKey;
        private Object mValue;
        private Entry mNext;

        Entry(int key, Object value, Entry next)
        {
            mKey = key;
            mValue = value;
            mNext = next;
        }

        public int getKey()
        {
            return mKey;
        }

        public Object getValue()
        {
            return mValue;
        }
    }

    private class EntryIterator implements Iterator
    {
        private int mIndex;
        private Entry mNextEntry;
        private Entry mCurrent;

        EntryIterator()
        {
            findNextBucket();
        }

        private void findNextBucket()
        {
            while (mNextEntry == null && mIndex < mTable.length)
            {
                mNextEntry = mTable[mIndex++];
            }
        }

        public boolean hasNext()
        {
            return mNextEntry != null;
        }

        public Object next()
        {
            if (mNextEntry == null)
            {
                throw new NoSuchElementException();
            }
            mCurrent = mNextEntry;
            mNextEntry = mNextEntry.mNext;
            findNextBucket();
            return mCurrent;
        }

        public void remove()
        {
            if (mCurrent == null)
            {
                throw new IllegalStateException();
            }
            IntegerHashMap.this.remove(mCurrent.mKey);
            mCurrent = null;
        }
    }
}

/*
 * Entries sit in an array of buckets, and each bucket holds a singly linked chain of Entry nodes
 * joined through mNext. A key's bucket comes from folding its high and low 32 bits together and
 * taking a non-negative remainder. put either replaces the value of an existing node in place, or
 * adds a new node at the head of its chain after doubling the table once the size has reached the
 * threshold. The entry, value and key views all walk the table through EntryIterator, and its
 * remove goes through the map's own remove. The views read mSize directly, so their sizes follow
 * the map as it changes.
 */
package com.raldaro.common.util;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A hash map with primitive <code>long</code> keys (all 64 bits count), which saves boxing each
 * key. Not synchronized.
 */
public class LongHashMap
{
    private static final int DEFAULT_CAPACITY = 16;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    private final float mLoadFactor;
    private Entry[] mTable;
    private int mSize;
    private int mThreshold;

    public LongHashMap()
    {
        this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
    }

    /**
     * @param initialCapacity the number of buckets to start with
     * @param loadFactor the ratio of entries to buckets at which the table doubles
     */
    public LongHashMap(int initialCapacity, float loadFactor)
    {
        mLoadFactor = loadFactor;
        // A capacity of zero or less becomes one bucket, because indexFor divides by the length.
        mTable = new Entry[Math.max(initialCapacity, 1)];
        // With the defaults, 16 * 0.75 gives 12, so adding the 13th key doubles the table to 32
        // buckets with a threshold of 24. With one bucket and 0.75 the threshold is 0, so the
        // first put doubles the table.
        mThreshold = (int) (mTable.length * loadFactor);
    }

    private static int indexFor(long key, int length)
    {
        // The mask clears the sign bit so the remainder is never negative. For key -1 the XOR is
        // 0xFFFFFFFF00000000, whose low int is 0, so the key goes to bucket 0. Keys 1 and 1L << 32
        // both fold to 1 and share a bucket.
        return ((int) (key ^ (key >>> 32)) & 0x7FFFFFFF) % length;
    }

    public Object get(long key)
    {
        Entry e = getEntry(key);
        return e == null ? null : e.mValue;
    }

    public boolean containsKey(long key)
    {
        return getEntry(key) != null;
    }

    private Entry getEntry(long key)
    {
        for (Entry e = mTable[indexFor(key, mTable.length)]; e != null; e = e.mNext)
        {
            // The full 64-bit key is compared, so keys that share a bucket stay distinct.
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
    public Object put(long key, Object value)
    {
        // The lookup comes first, so replacing a value never changes mSize or triggers a resize.
        Entry e = getEntry(key);
        if (e != null)
        {
            Object old = e.mValue;
            e.mValue = value;
            return old;
        }
        // The resize must happen before the index is computed, because the index depends on the
        // table length.
        if (mSize >= mThreshold)
        {
            resize(mTable.length * 2);
        }
        int index = indexFor(key, mTable.length);
        // The new node goes at the head of its chain, in front of any colliding nodes.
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
                // Existing nodes are moved rather than copied. They are rehashed against the new
                // length and pushed onto the new chains, which can reverse their order within a
                // bucket.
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
    public Object remove(long key)
    {
        int index = indexFor(key, mTable.length);
        Entry prev = null;
        // prev follows one node behind e, so a match can be unlinked. When the match is the head,
        // the bucket slot itself is updated instead.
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
    public long[] keySet()
    {
        // The array is sized from mSize, and the iterator yields exactly mSize entries to fill it.
        long[] keys = new long[mSize];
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
                // The subclass changes only next(), so remove still removes the whole entry.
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
        private final long mKey;
        private Object mValue;
        private Entry mNext;

        Entry(long key, Object value, Entry next)
        {
            mKey = key;
            mValue = value;
            mNext = next;
        }

        public long getKey()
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
            // mIndex always points at the next bucket to scan. Empty buckets are skipped until an
            // entry turns up or the table runs out.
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
            // The successor is captured before the current node is returned, so removing that node
            // through remove() leaves the iteration intact.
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
            // Removal goes by key, which finds the node again through its bucket. Clearing
            // mCurrent makes a second remove without a next throw.
            LongHashMap.this.remove(mCurrent.mKey);
            mCurrent = null;
        }
    }
}

package com.raldaro.common.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A Map whose keys are held weakly and compared by identity (<code>==</code>), as are the values
 * in {@link #containsValue(Object)}. An entry disappears once its key has been garbage collected.
 * Not synchronized.
 */
public class WeakIdentityHashMap extends AbstractMap
{
    private static final int DEFAULT_CAPACITY = 16;
    private static final float LOAD_FACTOR = 0.75f;

    /** Stands for the null key, which a weak reference cannot hold. */
    private static final Object NULL_KEY = new Object();

    private final ReferenceQueue mQueue = new ReferenceQueue();
    private Entry[] mTable = new Entry[DEFAULT_CAPACITY];
    private int mSize;

    private static Object maskNull(Object key)
    {
        return key == null ? NULL_KEY : key;
    }

    private static int indexFor(int hash, int length)
    {
        return (hash & 0x7FFFFFFF) % length;
    }

    /**
     * Drops the entries whose keys have been collected.
     */
    private void expungeStaleEntries()
    {
        Object ref;
        while ((ref = mQueue.poll()) != null)
        {
            removeEntry((Entry) ref);
        }
    }

    private void removeEntry(Entry entry)
    {
        int index = indexFor(entry.mHash, mTable.length);
        Entry prev = null;
        for (Entry e = mTable[index]; e != null; prev = e, e = e.mNext)
        {
            if (e == entry)
            {
                if (prev == null)
                {
                    mTable[index] = e.mNext;
                }
                else
                {
                    prev.mNext = e.mNext;
                }
                e.mValue = null;
                mSize--;
                return;
            }
        }
    }

    private Entry getEntry(Object key)
    {
        expungeStaleEntries();
        Object k = maskNull(key);
        int hash = System.identityHashCode(k);
        for (Entry e = mTable[indexFor(hash, mTable.length)]; e != null; e = e.mNext)
        {
            if (e.get() == k)
            {
                return e;
            }
        }
        return null;
    }

    public Object get(Object key)
    {
        Entry e = getEntry(key);
        return e == null ? null : e.mValue;
    }

    public boolean containsKey(Object key)
    {
        return getEntry(key) != null;
    }

    public boolean containsValue(Object value)
    {
        expungeStaleEntries();
        for (int i = 0; i < mTable.length; i++)
        {
            for (Entry e = mTable[i]; e != null; e = e.mNext)
            {
                if (e.mValue == value && e.get() != null)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public Object put(Object key, Object value)
    {
        Entry e = getEntry(key);
        if (e != null)
        {
            Object old = e.mValue;
            e.mValue = value;
            return old;
        }
        if (mSize >= mTable.length * LOAD_FACTOR)
        {
            resize();
        }
        Object k = maskNull(key);
        int hash = System.identityHashCode(k);
        int index = indexFor(hash, mTable.length);
        mTable[index] = new Entry(k, value, mQueue, hash, mTable[index]);
        mSize++;
        return null;
    }

    private void resize()
    {
        Entry[] newTable = new Entry[mTable.length * 2];
        for (int i = 0; i < mTable.length; i++)
        {
            Entry e = mTable[i];
            while (e != null)
            {
                Entry next = e.mNext;
                int index = indexFor(e.mHash, newTable.length);
                e.mNext = newTable[index];
                newTable[index] = e;
                e = next;
            }
        }
        mTable = newTable;
    }

    public Object remove(Object key)
    {
        Entry e = getEntry(key);
        if (e == null)
        {
            return null;
        }
        Object value = e.mValue;
        removeEntry(e);
        return value;
    }

    public void clear()
    {
        while (mQueue.poll() != null)
        {
            // drop the queued references; the table is thrown away below
        }
        mTable = new Entry[DEFAULT_CAPACITY];
        mSize = 0;
    }

    public int size()
    {
        expungeStaleEntries();
        return mSize;
    }

    /**
     * @return a view of the live {@link Entry} objects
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
                return WeakIdentityHashMap.this.size();
            }
        };
    }

    /**
     * A weakly held key and its value. Two entries are equal when their keys and their values are
     * the same objects.
     */
    public static class Entry extends WeakReference implements Map.Entry
    {
        private final int mHash;
        private Object mValue;
        private Entry mNext;

        /**
         * @param key the key (the map passes null keys masked)
         * @param value the value
         * @param queue the queue the reference joins once the key is collected, or null
         * @param hash the identity hash of the key
         * @param next the next entry of the bucket
         */
        public Entry(Object key, Object value, ReferenceQueue queue, int hash, Entry next)
        {
            super(key, queue);
            mValue = value;
            mHash = hash;
            mNext = next;
        }

        public Object getKey()
        {
            Object key = get();
            return key == NULL_KEY ? null : key;
        }

        public Object getValue()
        {
            return mValue;
        }

        public Object setValue(Object value)
        {
            Object old = mValue;
            mValue = value;
            return old;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof Map.Entry))
            {
                return false;
            }
            Map.Entry other = (Map.Entry) o;
            return getKey() == other.getKey() && mValue == other.getValue();
        }

        public int hashCode()
        {
            return System.identityHashCode(getKey()) ^ System.identityHashCode(mValue);
        }
    }

    private class EntryIterator implements Iterator
    {
        private int mIndex;
        private Entry mNextEntry;
        /** Holds the key of mNextEntry strongly so that it cannot vanish before next(). */
        private Object mNextKey;

        EntryIterator()
        {
            expungeStaleEntries();
        }

        public boolean hasNext()
        {
            while (mNextKey == null)
            {
                if (mNextEntry != null)
                {
                    mNextEntry = mNextEntry.mNext;
                }
                while (mNextEntry == null && mIndex < mTable.length)
                {
                    mNextEntry = mTable[mIndex++];
                }
                if (mNextEntry == null)
                {
                    return false;
                }
                mNextKey = mNextEntry.get();
            }
            return true;
        }

        public Object next()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException();
            }
            mNextKey = null;
            return mNextEntry;
        }
    }
}

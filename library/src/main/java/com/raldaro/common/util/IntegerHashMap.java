package com.raldaro.common.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A hash map with primitive <code>int</code> keys, which saves boxing each key. The entries are
 * held by a {@link LongHashMap}. Not synchronized.
 */
public class IntegerHashMap
{
    private final LongHashMap mMap;

    public IntegerHashMap()
    {
        mMap = new LongHashMap();
    }

    /**
     * @param initialCapacity the number of buckets to start with
     * @param loadFactor the ratio of entries to buckets at which the table doubles
     */
    public IntegerHashMap(int initialCapacity, float loadFactor)
    {
        mMap = new LongHashMap(initialCapacity, loadFactor);
    }

    public Object get(int key)
    {
        return mMap.get(key);
    }

    public boolean containsKey(int key)
    {
        return mMap.containsKey(key);
    }

    /**
     * @return the value the key had before, or null
     */
    public Object put(int key, Object value)
    {
        return mMap.put(key, value);
    }

    /**
     * @return the value the key had, or null
     */
    public Object remove(int key)
    {
        return mMap.remove(key);
    }

    /**
     * @return a copy of the keys, in no particular order
     */
    public int[] keySet()
    {
        long[] longKeys = mMap.keySet();
        int[] keys = new int[longKeys.length];
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = (int) longKeys[i];
        }
        return keys;
    }

    /**
     * @return a view of the {@link Entry} objects; its iterator supports remove
     */
    public Set entrySet()
    {
        final Set entries = mMap.entrySet();
        return new AbstractSet()
        {
            public Iterator iterator()
            {
                final Iterator it = entries.iterator();
                return new Iterator()
                {
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    public Object next()
                    {
                        return new Entry((LongHashMap.Entry) it.next());
                    }

                    public void remove()
                    {
                        it.remove();
                    }
                };
            }

            public int size()
            {
                return entries.size();
            }
        };
    }

    /**
     * @return a view of the values; its iterator supports remove
     */
    public Collection values()
    {
        return mMap.values();
    }

    /**
     * A key and its value.
     */
    public static class Entry
    {
        private final LongHashMap.Entry mEntry;

        Entry(LongHashMap.Entry entry)
        {
            mEntry = entry;
        }

        public int getKey()
        {
            return (int) mEntry.getKey();
        }

        public Object getValue()
        {
            return mEntry.getValue();
        }
    }
}

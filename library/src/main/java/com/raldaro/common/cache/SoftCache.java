package com.raldaro.common.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A cache that holds its values softly, so that the garbage collector may drop them when memory
 * runs short; a dropped value reads as absent. Not synchronized.
 */
public class SoftCache
{
    private final Map mMap = new HashMap();
    private final ReferenceQueue mQueue = new ReferenceQueue();

    /**
     * A soft reference to a value that remembers its key.
     */
    private static class ValueRef extends SoftReference
    {
        private final Object mKey;

        ValueRef(Object key, Object value, ReferenceQueue queue)
        {
            super(value, queue);
            mKey = key;
        }
    }

    /**
     * Removes the entries whose values have been collected.
     */
    private void expunge()
    {
        ValueRef ref;
        while ((ref = (ValueRef) mQueue.poll()) != null)
        {
            // the key may have been given a new value since
            if (mMap.get(ref.mKey) == ref)
            {
                mMap.remove(ref.mKey);
            }
        }
    }

    /**
     * @return the value cached for the key, or null if there is none or it has been dropped
     */
    public Object get(Object key)
    {
        expunge();
        ValueRef ref = (ValueRef) mMap.get(key);
        return ref == null ? null : ref.get();
    }

    public void put(Object key, Object value)
    {
        expunge();
        mMap.put(key, new ValueRef(key, value, mQueue));
    }

    public void clear()
    {
        mMap.clear();
        expunge();
    }

    /**
     * @return a copy of the keys whose values are still held
     */
    public Set getKeys()
    {
        expunge();
        Set keys = new HashSet();
        for (Iterator it = mMap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            if (((ValueRef) entry.getValue()).get() != null)
            {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }
}

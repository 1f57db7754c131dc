package com.raldaro.common.util;

import java.util.Iterator;

import junit.framework.TestCase;

/**
 * JUnit tests for the {@link CircularBuffer} class
 *
 */
public class TestCircularBuffer extends TestCase {
    /**
     * Ensures that the Collection.add(Object) method works.
     */
    public void testAdd() {
        CircularBuffer cb = new CircularBuffer(5);
        cb.add(new Integer(1));
        assertEquals("size", 1, cb.size());
        assertEquals("first object", new Integer(1), cb.iterator().next());
    }
    
    /**
     * Ensures that the Collection.add(Object) method works when the
     * object to add is null.  NULLs are stored like any other object.
     */
    public void testAddNull() {
        CircularBuffer cb = new CircularBuffer(5);
        cb.add(null);
        assertEquals("size", 1, cb.size());
        assertEquals("first object", null, cb.iterator().next());
    }
    
    /**
     * Ensures that the Collection.add(Object) method works when more
     * items than the length of the buffer are added.
     */
    public void testAddWithManyObjects() {
        CircularBuffer cb = new CircularBuffer(5);
        // One add more than the capacity forces exactly one eviction.
        for (int i = 1; i <= 6; i++) {
            cb.add(new Integer(i));
        }
        assertEquals("size", 5, cb.size());
        // Six adds into a capacity of 5 evict the oldest value, 1, so iteration now starts at 2.
        assertEquals("first object", new Integer(2), cb.iterator().next());
    }
    
    /**
     * Ensures that the Collection.iterator() method works.
     */
    public void testIterator() {
        CircularBuffer cb = new CircularBuffer(5);
        cb.add(new Integer(1));
        Iterator it = cb.iterator();
        assertNotNull("iterator must not be null", it);
        assertTrue("hasNext() must be true", it.hasNext());
        Object o = it.next();
        assertEquals("next() must return added object", new Integer(1), o);
    }
    
    /**
     * Ensures that the Collection.iterator() method works when more
     * items than the length of the buffer are added.  Only the last
     * five objects ever added should be in the buffer, and the first
     * object is discarded.
     */
    public void testIteratorWithManyObjects() {
        CircularBuffer cb = new CircularBuffer(5);
        for (int i = 1; i <= 6; i++) {
            cb.add(new Integer(i));
        }
        Iterator it = cb.iterator();
        // Iteration runs from oldest to newest, so the survivors come back as 2 through 6 and the
        // iterator is then exhausted.
        for (int i = 2; i <= 6; i++) {
            Object o = it.next();
            assertEquals("next() must return correct object", new Integer(i), o);
        }
        assertTrue("hasNext() must be false", !it.hasNext());
    }
    
    /**
     * Ensures that the Collection.remove(Object) method is not implemented/supported
     * (this buffer is append only).
     */
    public void testRemove() {
        CircularBuffer cb = new CircularBuffer(5);
        Object o = new Integer(1);
        cb.add(o);
        try {
            cb.remove(o);
        } catch (UnsupportedOperationException uoe) {
            // Returning from the catch is the passing path. Reaching fail below means remove
            // returned normally instead of throwing.
            return;
        }
        fail("remove() should not be supported");
    }
    
    /**
     * Ensures that the Collection.clear() method works.
     */
    public void testClear() {
        CircularBuffer cb = new CircularBuffer(5);
        cb.add(new Integer(1));
        cb.clear();
        assertEquals("size", 0, cb.size());
        // An empty iterator shows that clear dropped the entries as well as resetting the count.
        assertTrue("iterator hasNext() must be false", !cb.iterator().hasNext());
    }
}

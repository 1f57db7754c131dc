/*
 * Exercises CircularBuffer with a capacity of 5, checking size, iteration order, eviction of the
 * oldest entry once capacity is exceeded, clearing, and rejection of remove. Each test builds its
 * own buffer, so no test depends on another or on the order they run in.
 */
package com.raldaro.common.util;

import java.util.Iterator;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit test suite for CircularBuffer class.
 *
 * @see CircularBuffer
 */
public class TestCircularBuffer extends TestCase {
    public void testAdd() {
        CircularBuffer cb = new CircularBuffer(5);
        cb.add(new Integer(1));
        Assert.assertEquals("size", 1, cb.size());
        Assert.assertEquals("first object", new Integer(1), cb.iterator().next());
    }

    /**
     * Null is accepted as an element: it counts toward size and comes back unchanged from the
     * iterator.
     */
    public void testAddNull() {
        CircularBuffer cb = new CircularBuffer(5);
        cb.add(null);
        Assert.assertEquals("size", 1, cb.size());
        Assert.assertEquals("first object", null, cb.iterator().next());
    }

    /**
     * Six adds into a capacity of 5 evict the oldest value, so size stays at 5 and iteration
     * starts at 2 rather than 1.
     */
    public void testAddWithManyObjects() {
        CircularBuffer cb = new CircularBuffer(5);
        for (int i = 1; i <= 6; ++i) {
            cb.add(new Integer(i));
        }
        Assert.assertEquals("size", 5, cb.size());
        Assert.assertEquals("first object", new Integer(2), cb.iterator().next());
    }

    public void testIterator() {
        CircularBuffer cb = new CircularBuffer(5);
        cb.add(new Integer(1));
        Iterator it = cb.iterator();
        Assert.assertNotNull("iterator must not be null", it);
        Assert.assertTrue("hasNext() must be true", it.hasNext());
        Object o = it.next();
        Assert.assertEquals("next() must return added object", new Integer(1), o);
    }

    public void testIteratorWithManyObjects() {
        CircularBuffer cb = new CircularBuffer(5);
        for (int i = 1; i <= 6; ++i) {
            cb.add(new Integer(i));
        }
        Iterator it = cb.iterator();
        // Iteration runs from oldest to newest, so the surviving values 2 through 6 must come back
        // in that order, after which the iterator is exhausted.
        for (int i = 2; i <= 6; ++i) {
            Object o = it.next();
            Assert.assertEquals("next() must return correct object", new Integer(
                    i), o);
        }
        Assert.assertTrue("hasNext() must be false", !it.hasNext());
    }

    public void testRemove() {
        CircularBuffer cb = new CircularBuffer(5);
        Object o = new Integer(1);
        cb.add(o);
        // The test passes only by returning from the catch block; if remove completes normally,
        // control falls through to the fail call.
        try {
            cb.remove(o);
        } catch (UnsupportedOperationException uoe) {
            return;
        }
        Assert.fail("remove() should not be supported");

    }

    public void testClear() {
        CircularBuffer cb = new CircularBuffer(5);
        cb.add(new Integer(1));
        cb.clear();
        Assert.assertEquals("size", 0, cb.size());
        Assert.assertTrue("iterator hasNext() must be false", !cb.iterator()
                .hasNext());
    }
}

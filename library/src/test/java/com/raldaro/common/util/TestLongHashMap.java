/*
 * Exercises LongHashMap with long keys the way the int-keyed map test does, and adds keys near
 * Long.MAX_VALUE and removal through the entry-set iterator. Values equal their keys, so every
 * lookup and every entry can be checked against its own key.
 */
package com.raldaro.common.util;

import java.util.Iterator;
import java.util.Set;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit test for the custom HashMap
 *
 */
public class TestLongHashMap extends TestCase {
	/**
	 * Tests basic hashmap operation. 
	 */
	public void testHashMap() {
		LongHashMap map = new LongHashMap();
		
		for (long i = 0; i < 1500; i++) {
			map.put(i, new Long(i));
		}
		
		for (long i = 0; i < 1500; i++) {
			Assert.assertTrue(((Long)map.get(i)).longValue() == i);
		}
		
		long[] keys = map.keySet();
		Assert.assertTrue(keys.length == 1500);
		for (long i = 0; i < 1500; i++) {
			Assert.assertTrue(contains(i, keys));
		}
		
		Set entrySet = map.entrySet();
		Assert.assertTrue(entrySet.size() == 1500);
		Iterator it = entrySet.iterator();
		long[] dummyKeys = new long[1500];
		for (long j = 0; j < 1500; j++) {
			// The cast to int is exact because j stays below 1500; the array holds 0..1499 in
			// order and serves as the expected key set.
			dummyKeys[(int)j] = j;
		}
		while (it.hasNext()) {
			LongHashMap.Entry entry = (LongHashMap.Entry)it.next();
			Assert.assertTrue(contains(entry.getKey(), dummyKeys));
			Assert.assertTrue(contains(((Long)entry.getValue()).longValue(), dummyKeys));
			Assert.assertTrue(((Long)entry.getValue()).longValue() == entry.getKey());
		}
	}
	
	/** Tests 32-bit and above long values. */
	public void testHashMapBigLongs() {
		LongHashMap map = new LongHashMap();
		
		// Counting down from Long.MAX_VALUE keeps i from overflowing, and the loop stops after
		// 10000 keys, the last being Long.MAX_VALUE minus 9999. These keys share all their high
		// bits and differ only in low bits, so hashing that drops bits would collide them.
		for (long i = Long.MAX_VALUE; i > Long.MAX_VALUE - 10000; i--) {
			map.put(i, new Long(i));
		}
		
		for (long i = Long.MAX_VALUE; i > Long.MAX_VALUE - 10000; i--) {
			Assert.assertTrue(((Long)map.get(i)).longValue() == i);
		}
		
		long[] keys = map.keySet();
		Assert.assertTrue(keys.length == 10000);
		for (long i = Long.MAX_VALUE; i > Long.MAX_VALUE - 10000; i--) {
			Assert.assertTrue(contains(i, keys));
		}
		
		Set entrySet = map.entrySet();
		Assert.assertTrue(entrySet.size() == 10000);
		Iterator it = entrySet.iterator();
		long[] dummyKeys = new long[10000];
		for (long j = Long.MAX_VALUE; j > Long.MAX_VALUE - 10000; j--) {
			// The index Long.MAX_VALUE minus j runs from 0 (j equal to Long.MAX_VALUE) to 9999, so
			// it always fits an int and fills each slot once.
			dummyKeys[(int)(Long.MAX_VALUE - j)] = j;
		}
		// Each entry triggers two linear scans of 10000 elements, up to 200 million comparisons
		// across the loop.
		while (it.hasNext()) {
			LongHashMap.Entry entry = (LongHashMap.Entry)it.next();
			Assert.assertTrue(contains(entry.getKey(), dummyKeys));
			Assert.assertTrue(contains(((Long)entry.getValue()).longValue(), dummyKeys));
			Assert.assertTrue(((Long)entry.getValue()).longValue() == entry.getKey());
		}
	}
	
	protected boolean contains(long val, long[] arr) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == val) {
				return true;
			}
		}
		return false;
	}
	
	public void testFive() {
		LongHashMap map = new LongHashMap(5, 0.9f);
		
		for (long i = 0; i < 7; i++) {
			map.put(i, new Long(i));
		}
		
		for (long i = 0; i < 7; i++) {
			Assert.assertTrue(((Long)map.get(i)).longValue() == i);
		}
	}
	
	
	/**
	 * Tests the key + entry removal from the collections views
	 */
	public void testRemove() {
		LongHashMap map = new LongHashMap();
		// Values here are Integer rather than Long, and the removal loops below cast to Integer to
		// match.
		map.put(1L, new Integer(1));
		map.put(2L, new Integer(2));
		map.put(3L, new Integer(3));
		map.put(4L, new Integer(4));
		map.put(5L, new Integer(5));
		map.put(6L, new Integer(6));
		
		map.remove(2L);
		
		// Use one iterator to remove obj that has key = 5
		Iterator iter = map.values().iterator();
        while (iter.hasNext()) {
            if (((Integer)iter.next()).intValue() == 5) {
                iter.remove();
            }
        }
        
        // Use one iterator to remove obj that has key = 4
        iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            LongHashMap.Entry entry = (LongHashMap.Entry)iter.next();
            if (((Integer)entry.getValue()).intValue() == 4) {
            	iter.remove();
            }
        }
        
        // check contents
        Assert.assertTrue(map.containsKey(1L));
        Assert.assertTrue(!map.containsKey(2L));
        Assert.assertTrue(map.containsKey(3L));
        Assert.assertTrue(!map.containsKey(4L));
        Assert.assertTrue(!map.containsKey(5L));
        Assert.assertTrue(map.containsKey(6L));
	}
}

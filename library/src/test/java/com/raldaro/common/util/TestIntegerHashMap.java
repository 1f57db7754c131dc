/*
 * Exercises IntegerHashMap through its int-keyed put and get, its int array key view, its entry
 * set, and removal through both the map and its values view. Each test builds a fresh map and
 * stores Integer values equal to their keys. Every key is then checked against its own value, so
 * any mix-up between slots shows as a mismatched pair.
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
public class TestIntegerHashMap extends TestCase {
	/**
	 * Tests basic hashmap operation. 
	 */
	public void testHashMap() {
		IntegerHashMap map = new IntegerHashMap();
		
		for (int i = 0; i < 1500; i++) {
			map.put(i, new Integer(i));
		}
		
		for (int i = 0; i < 1500; i++) {
			Assert.assertTrue(((Integer)map.get(i)).intValue() == i);
		}
		
		// keySet returns a plain int array, so its length must equal the 1500 distinct keys put,
		// and each key must appear in it; contains is a linear scan, so this costs up to 1500
		// times 1500 comparisons.
		int[] keys = map.keySet();
		Assert.assertTrue(keys.length == 1500);
		for (int i = 0; i < 1500; i++) {
			Assert.assertTrue(contains(i, keys));
		}
		
		Set entrySet = map.entrySet();
		Assert.assertTrue(entrySet.size() == 1500);
		Iterator it = entrySet.iterator();
		int[] dummyKeys = new int[1500];
		for (int j = 0; j < 1500; j++) {
			dummyKeys[j] = j;
		}
		while (it.hasNext()) {
			IntegerHashMap.Entry entry = (IntegerHashMap.Entry)it.next();
			Assert.assertTrue(contains(entry.getKey(), dummyKeys));
			Assert.assertTrue(contains(((Integer)entry.getValue()).intValue(), dummyKeys));
			// Both numbers must also lie in 0..1499, and the value must equal its own key, which
			// catches an entry carrying another key's value.
			Assert.assertTrue(((Integer)entry.getValue()).intValue() == entry.getKey());
		}
	}
	
	protected boolean contains(int val, int[] arr) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == val) {
				return true;
			}
		}
		return false;
	}
	
	public void testFive() {
		// Seven keys go into a map built with a first argument of 5, so lookups must still succeed
		// once it holds more entries than that argument.
		IntegerHashMap map = new IntegerHashMap(5, 0.9f);
		
		for (int i = 0; i < 7; i++) {
			map.put(i, new Integer(i));
		}
		
		for (int i = 0; i < 7; i++) {
			Assert.assertTrue(((Integer)map.get(i)).intValue() == i);
		}
	}
	
	
	/**
	 * Tests the key + entry removal from the collections views
	 */
	public void testRemove() {
		IntegerHashMap map = new IntegerHashMap();
		map.put(1, new Integer(1));
		map.put(2, new Integer(2));
		map.put(3, new Integer(3));
		map.put(4, new Integer(4));
		map.put(5, new Integer(5));
		map.put(6, new Integer(6));
		
		map.remove(2);
		
		// Use one iterator to remove obj that has key = 5
		Iterator iter = map.values().iterator();
        while (iter.hasNext()) {
            if (((Integer)iter.next()).intValue() == 5) {
                iter.remove();
            }
        }
        
        // check contents
        Assert.assertTrue(map.containsKey(1));
        Assert.assertTrue(!map.containsKey(2));
        Assert.assertTrue(map.containsKey(3));
        Assert.assertTrue(map.containsKey(4));
        Assert.assertTrue(!map.containsKey(5));
        Assert.assertTrue(map.containsKey(6));
	}
}

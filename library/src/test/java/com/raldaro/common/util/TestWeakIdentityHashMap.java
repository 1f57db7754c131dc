/*
 * Checks that WeakIdentityHashMap matches keys by object identity rather than by equals, and that
 * it drops entries once their keys are no longer strongly held. setUp fills four parallel arrays
 * in which key1[i] and key2[i] hold equal text but are separate objects, as are value1[i] and
 * value2[i]. testHashMap uses the key2 and value2 objects as lookalikes that must never match.
 * testExpungeStaleEntries clears half the keys, requests a collection and checks which keys
 * remain.
 */
package com.raldaro.common.util;

import java.util.Iterator;
import java.util.Set;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit tests for the WeakIdentityHashMap class.
 */
public class TestWeakIdentityHashMap extends TestCase {
    /**
     * Large enough that the map must hold many entries; index i also forms the numeric suffix of
     * each key and value.
     */
    private static final int ARRAY_LENGTH = 1500;

    private WeakIdentityHashMap map1 = new WeakIdentityHashMap();
    private WeakIdentityHashMap map2 = new WeakIdentityHashMap();
    private String[] key1 = new String[ARRAY_LENGTH];
    private String[] key2 = new String[ARRAY_LENGTH];
    private String[] value1 = new String[ARRAY_LENGTH];
    private String[] value2 = new String[ARRAY_LENGTH];

    public void setUp() {
        for (int i = 0; i < ARRAY_LENGTH; ++i) {
            // Building through StringBuffer yields a new String object each time, so key1[i] and
            // key2[i] are equal by content but not the same reference.
            key1[i] = new StringBuffer().append("key").append(i).toString();
            key2[i] = new StringBuffer().append("key").append(i).toString();
            value1[i] = new StringBuffer().append("value").append(i).toString();
            value2[i] = new StringBuffer().append("value").append(i).toString();
        }
    }

    public void testHashMap() {
        for (int i = 0; i < ARRAY_LENGTH; ++i) {
            map1.put(key1[i], value1[i]);
        }

        for (int i = 0; i < ARRAY_LENGTH; ++i) {
            // The == comparisons check that the stored value object itself comes back; the key2
            // lookup returns null because only identity counts.
            Assert.assertTrue(map1.get(key1[i]) == value1[i]);
            Assert.assertTrue(map1.get(key2[i]) == null);
        }

        Set keys = map1.keySet();
        Assert.assertTrue(keys.size() == ARRAY_LENGTH);
        for (int i = 0; i < ARRAY_LENGTH; ++i) {
            Assert.assertTrue(keys.contains(key1[i]));
        }

        Set entrySet = map1.entrySet();
        Assert.assertTrue(entrySet.size() == ARRAY_LENGTH);
        for (Iterator it = entrySet.iterator(); it.hasNext();) {
            WeakIdentityHashMap.Entry entry = (WeakIdentityHashMap.Entry)it.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            // Recovers the index from the text after "key", e.g. "key42" gives 42.
            int index = Integer.parseInt(key.substring(3));
            Assert.assertTrue(key == key1[index]);
            Assert.assertTrue(value == value1[index]);
            // An Entry made with the same key and value objects compares equal, while one made
            // with the equal-text key2 and value2 objects does not.
            Assert.assertTrue(entry.equals(new WeakIdentityHashMap.Entry(key, value, null, 0, null)));
            Assert.assertFalse(
                    entry.equals(new WeakIdentityHashMap.Entry(key2[index], value2[index], null, 0, null)));
        }

        for (int i = 0; i < ARRAY_LENGTH; ++i) {
            Assert.assertTrue(map1.containsKey(key1[i]));
            Assert.assertFalse(map1.containsKey(key2[i]));
        }

        for (int i = 0; i < ARRAY_LENGTH; ++i) {
            Assert.assertTrue(map1.containsValue(value1[i]));
            Assert.assertFalse(map1.containsValue(value2[i]));
        }

        map2.putAll(map1);
        for (int i = 0; i < ARRAY_LENGTH; ++i) {
            Assert.assertTrue(map2.get(key1[i]) == value1[i]);
            Assert.assertTrue(map2.get(key2[i]) == null);
        }

        // Removes the even indices only; each remove returns the exact value object that was
        // stored.
        for (int i = 0; i < ARRAY_LENGTH; i += 2) {
            Assert.assertTrue(map1.remove(key1[i]) == value1[i]);
        }

        for (int i = 0; i < ARRAY_LENGTH; i += 2) {
            Assert.assertTrue(map1.get(key1[i]) == null);
            Assert.assertFalse(map1.containsKey(key1[i]));
            Assert.assertFalse(map1.containsValue(value1[i]));
        }

        for (int i = 1; i < ARRAY_LENGTH; i += 2) {
            Assert.assertTrue(map1.get(key1[i]) == value1[i]);
            Assert.assertTrue(map1.containsKey(key1[i]));
            Assert.assertTrue(map1.containsValue(value1[i]));
        }

        map1.clear();
        Assert.assertTrue(map1.size() == 0);
        Assert.assertTrue(map1.isEmpty());
    }
    
    public void testExpungeStaleEntries() {
        for (int i = 0; i < ARRAY_LENGTH; ++i) {
            // These value strings are created here and are not stored in value1.
            map1.put(key1[i], new StringBuffer().append("value").append(i).toString());
        }
        
        for (int i = 0; i < ARRAY_LENGTH; ++i) {
            Assert.assertTrue(map1.containsKey(key1[i]));
        }
        
        for (int i = 0; i < ARRAY_LENGTH; i += 2) {
            // Drops the test's references to the even keys, leaving the map as their only holder.
            key1[i] = null;
        }
        
        // Force a GC.
        System.gc();
        
        // key1[0] is null at this point, so this is a lookup with a null key.
        map1.get(key1[0]);
        
        // Now ensure the values removed safely.
        for (int i = 0; i < ARRAY_LENGTH; i += 2) {
            // Even slots now hold null, so these checks ask whether a null key is present.
            Assert.assertFalse(map1.containsKey(key1[i]));
        }    
        for (int i = 1; i < ARRAY_LENGTH; i += 2) {
            Assert.assertTrue(map1.containsKey(key1[i]));
        }    
    }
}

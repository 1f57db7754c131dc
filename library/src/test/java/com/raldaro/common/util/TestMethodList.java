/*
 * Checks MethodList against 500 class-name entries: a name outside them is not matched, while a
 * listed class is matched for a method name and descriptor the entries never mention.
 */
package com.raldaro.common.util;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit tests for {@link MethodList}
 *
 */
public class TestMethodList extends TestCase {

    public void testManyEntries() {
        List entries = new ArrayList();
        for (int i = 0; i < 500; i++) {
            entries.add("com.foo.Bar" + i);
        }
        MethodList list = new MethodList(false, entries);
        
        Assert.assertFalse(list.isMethodInList("com.foo.Stuff", "xyz", "()V"));
        Assert.assertTrue(list.isMethodInList("com.foo.Bar123", "xxx", "()V"));
        
    }
}

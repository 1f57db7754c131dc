/*
 * Exercises Bundle: a fresh bundle holds no collector until addCollector adds one, adding null
 * must not throw, and getBundleName strips every separator-like character from the name passed in.
 */
package com.raldaro.common.support;

import com.raldaro.common.support.collectors.JvmInfoCollector;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * <code>Bundle</code> class test.
 *
 */
public class TestBundle extends TestCase {

    public void testClassCreate() throws Exception {
        JvmInfoCollector jvm = new JvmInfoCollector();
        Bundle b = new Bundle("some name");
        Assert.assertTrue(!b.hasCollector(null));
        Assert.assertTrue(!b.hasCollector(jvm));
        b.addCollector(jvm);
        Assert.assertTrue(b.hasCollector(jvm));

        // A second, newly built bundle starts without the collector added to the first one.
        b = new Bundle("some other name", true);
        Assert.assertTrue(!b.hasCollector(jvm));
    }

    public void testAddCollector() throws Exception {
        Bundle b = new Bundle("some name");
        // Passes only if addCollector accepts null without throwing.
        b.addCollector(null);     // check collector that is null
    }

    public void testNameFix() {
        // Holds at least one of each character the asserts below forbid, including runs and
        // doubled ones, so none may survive in the cleaned name.
        String badName = "-***???some : \\ \\--// bad ::-:: -- \\////// name /";
        Bundle b = new Bundle(badName);
        String goodName = b.getBundleName();
        Assert.assertTrue(goodName.indexOf(' ') == -1);
        Assert.assertTrue(goodName.indexOf(':') == -1);
        Assert.assertTrue(goodName.indexOf('/') == -1);
        Assert.assertTrue(goodName.indexOf('\\') == -1);
        Assert.assertTrue(goodName.indexOf('*') == -1);
        Assert.assertTrue(goodName.indexOf('?') == -1);
        Assert.assertTrue(goodName.indexOf('-') == -1);
    }
}

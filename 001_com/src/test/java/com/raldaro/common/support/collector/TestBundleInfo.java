/*
 * Checks that BundleInfo writes its report headings. A named Bundle is attached with setBundle,
 * and collect writes into an in-memory buffer. The decoded text must be non-empty and contain each
 * expected heading as a substring. The logger argument is null, which works here because
 * BundleInfo.collect never touches it.
 */
package com.raldaro.common.support.collector;

import com.raldaro.common.support.Bundle;
import com.raldaro.common.support.collectors.BundleInfo;

import java.io.ByteArrayOutputStream;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestBundleInfo extends TestCase
{
    public void testBundleInfoColector() throws Exception {
        final Bundle b = new Bundle("some really good name");
        final BundleInfo collector = new BundleInfo();
        // The bundle must be attached before collect, because collect reads the bundle's collector
        // list.
        collector.setBundle(b);

        final ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);

        collector.collect(bos, null);

        final String result = bos.toString();

        Assert.assertNotNull(result);
        Assert.assertTrue(result.length() > 0);

        final String[] checks = new String[] { "Support Bundle Infomation",
                                               "Date generated",
                                               "Included Data Collectors" };

        for (int i = 0; i < checks.length; i++) {
            // Matching is by substring, so "Date generated" also matches the longer "Date
            // generated (local): " label.
            Assert.assertTrue("Collector output must contain '" + checks[i] + "'", result.indexOf(checks[i]) != -1);
        }
    }
}

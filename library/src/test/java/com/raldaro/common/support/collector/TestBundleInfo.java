/*
 * Checks that BundleInfo, once attached to a bundle, writes a non-empty report containing its
 * fixed section headings.
 */
package com.raldaro.common.support.collector;

import com.raldaro.common.support.Bundle;
import com.raldaro.common.support.collectors.BundleInfo;

import java.io.ByteArrayOutputStream;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * <code>BundleInfo.java</code> test. 
 *
 */
public class TestBundleInfo extends TestCase {

    /**
     * Checks to make sure we see certain patterns in the output.
     * @throws Exception -- any io stuff could throw this
     */
    public void testBundleInfoColector() throws Exception {
        Bundle b = new Bundle("some really good name");
        BundleInfo collector = new BundleInfo();
        // setBundle precedes collect so the report is produced with a bundle attached.
        collector.setBundle(b);
        // 8 KiB is only the starting capacity; the stream grows if the report is longer.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024*8);
        collector.collect(bos, null);
        // Decodes the bytes with the platform default charset, which is enough for the ASCII
        // headings checked below.
        String result = bos.toString();
        Assert.assertTrue(result != null);
        Assert.assertTrue(result.length() > 0);
        // Matched literally with indexOf, so each string must stay character for character
        // identical to the collector's text.
        String[] checks = {
            "Support Bundle Infomation",
            "Date generated",
            "Included Data Collectors"
        };
        for(int i = 0; i < checks.length; ++i) {
            Assert.assertTrue("Collector output must contain '" + 
                              checks[i] + "'",
                              result.indexOf(checks[i]) != -1);
        }
    }                                                                       
}

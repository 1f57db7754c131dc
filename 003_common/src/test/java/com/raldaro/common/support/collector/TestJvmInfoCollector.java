package com.raldaro.common.support.collector;

import com.raldaro.common.support.collectors.JvmInfoCollector;

import java.io.ByteArrayOutputStream;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * <code>JvmInfoCollector.java</code> test. 
 *
 */
public class TestJvmInfoCollector extends TestCase {

    /**
     * Checks to make sure we see certain patterns in the output.
     * @throws Exception -- any io stuff could throw this
     */
    public void testJvmInfoColector() throws Exception {
        JvmInfoCollector jvm = new JvmInfoCollector();
        // 8 KB is only the starting size; the stream grows to fit the whole report.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024*8);
        jvm.collect(bos, null);
        String result = bos.toString();
        Assert.assertTrue(result != null);
        Assert.assertTrue(result.length() > 0);
        // "java.version" is a standard system property, so it should appear in any JVM's property
        // dump.
        String[] checks = {
            "Java VM Information",
            "System properties",
            "java.version",
            "Free Memory"
        };
        for(int i = 0; i < checks.length; ++i) {
            Assert.assertTrue("Collector output must contain '" + 
                              checks[i] + "'",
                              result.indexOf(checks[i]) != -1);
        }
    }
}

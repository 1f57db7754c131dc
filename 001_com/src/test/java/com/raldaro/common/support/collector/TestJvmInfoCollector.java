/*
 * Runs JvmInfoCollector with a null logger into an in-memory buffer and decodes the result with
 * the platform default charset. It asserts that the text is non-empty and contains a VM heading, a
 * system properties section, the java.version key and a free memory line. A missing substring
 * fails with a message that names it.
 */
package com.raldaro.common.support.collector;

import com.raldaro.common.support.collectors.JvmInfoCollector;

import java.io.ByteArrayOutputStream;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestJvmInfoCollector extends TestCase
{
    public void testJvmInfoColector() throws Exception {
        final JvmInfoCollector jvm = new JvmInfoCollector();

        final ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);

        jvm.collect(bos, null);

        final String result = bos.toString();

        Assert.assertNotNull(result);
        Assert.assertTrue(result.length() > 0);

        final String[] checks = new String[] { "Java VM Information",
                                               "System properties",
                                               "java.version",
                                               "Free Memory" };

        for (int i = 0; i < checks.length; i++) {
            Assert.assertTrue("Collector output must contain '" + checks[i] + "'", result.indexOf(checks[i]) != -1);
        }
    }
}

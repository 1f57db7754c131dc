/*
 * Checks through reflection that ThreadDump.dumpStack(PrintStream) writes a non-empty report
 * containing the expected section headings. When SysInfo reports a Java version number of 14 or
 * lower, the method is never looked up, and the test returns without checking anything.
 */
package com.raldaro.common.launcher15;

import com.raldaro.common.util.SysInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestThreadDump extends TestCase {

    private Method mDumpMethod;

    protected void setUp() throws Exception {
        super.setUp();

        // If the Java version is not 1.5 or better, return
        if (SysInfo.getJavaVersionNumber() <= 14) return;

        Class clazz = Class.forName("com.raldaro.common.launcher15.ThreadDump");
        // Invoking with a null receiver below works only if dumpStack is static.
        mDumpMethod = clazz.getDeclaredMethod("dumpStack", new Class[] {PrintStream.class});
    }

    protected void tearDown() throws Exception {
        mDumpMethod = null;

        super.tearDown();
    }

    public void testStackDump() throws Exception {
        // If the Java method isn't defined (ie, Java version <1.5), just return
        if (null == mDumpMethod) return;

        // The dump is captured in memory. 2048 is only the buffer's starting capacity.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
        mDumpMethod.invoke(null, new Object[] {new PrintStream(bos)});

        String dump = bos.toString();
        Assert.assertNotNull(dump);
        Assert.assertTrue(dump.trim().length() > 0);
        // These are plain substring searches, so each literal must appear exactly as written in
        // the dump text.
        Assert.assertTrue("Stack dump must contain time stamp", dump.indexOf("Stack Dump genererated") != -1);
        Assert.assertTrue("Stack dump must contain VM info", dump.indexOf("VM Info") != -1);
        Assert.assertTrue("Stack dump must contain OS Info", dump.indexOf("OS Info") != -1);
        Assert.assertTrue("Stack dump must contain Memory info", dump.indexOf("Memory Usage") != -1);
        Assert.assertTrue("Stack dump must contain at least one thread", dump.indexOf("Thread: ") != -1);
    }

}

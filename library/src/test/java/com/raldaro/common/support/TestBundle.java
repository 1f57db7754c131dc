/*
 * Exercises Bundle: collector membership, name sanitising, writing a bundle file, writing it
 * twice, and progress callbacks. Each test gets its own directory name under java.io.tmpdir, made
 * unique by the current time in milliseconds, and tearDown deletes that directory recursively.
 * setUp does not create the directory; the tests expect createBundle to produce the file inside
 * it.
 */
package com.raldaro.common.support;

import com.raldaro.common.support.collectors.JvmInfoCollector;
import com.raldaro.common.util.CommonFileUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Unit test cases for com.raldaro.common.support.Bundle
 */
public class TestBundle extends TestCase
{
    /**
     * Stays null until setUp runs, which is why tearDown checks it before deleting.
     */
    private File mTempDir = null;

    protected void setUp()
        throws Exception {
        super.setUp();
        mTempDir = new File(System.getProperty("java.io.tmpdir"), "common-unittest-bundle-" + System.currentTimeMillis());
    }

    protected void tearDown()
        throws Exception {
        super.tearDown();
        if (mTempDir != null) {
            CommonFileUtil.deleteDirectory(mTempDir);
        }
    }

    public void testClassCreate()
        throws Exception {
        final JvmInfoCollector jvm = new JvmInfoCollector();

        Bundle b = new Bundle("some name");
        // Asking about null must return false rather than throw.
        Assert.assertTrue(!b.hasCollector(null));
        Assert.assertTrue(!b.hasCollector(jvm));
        b.addCollector(jvm);
        Assert.assertTrue(b.hasCollector(jvm));
        // A fresh Bundle does not carry over a collector added to an earlier instance.
        b = new Bundle("some other name", true);
        Assert.assertTrue(!b.hasCollector(jvm));
    }

    public void testAddCollector() throws Exception {
        final Bundle b = new Bundle("some name");
        // Passes as long as adding null does not throw; nothing else is asserted.
        b.addCollector(null);
    }

    public void testNameFix() {
        // The input mixes every character the sanitiser must drop. The result must contain no
        // space, colon, slash, backslash, asterisk, question mark or hyphen.
        final String badName = "-***???some : \\ \\--// bad ::-:: -- \\////// name /";
    
        final Bundle b = new Bundle(badName);

        final String goodName = b.getBundleName();

        Assert.assertTrue(goodName.indexOf(' ') == -1);
        Assert.assertTrue(goodName.indexOf(':') == -1);
        Assert.assertTrue(goodName.indexOf('/') == -1);
        Assert.assertTrue(goodName.indexOf('\\') == -1);
        Assert.assertTrue(goodName.indexOf('*') == -1);
        Assert.assertTrue(goodName.indexOf('?') == -1);
        Assert.assertTrue(goodName.indexOf('-') == -1);
    }

    public void testCreateBundle() throws Exception {
        final File bundleDir = new File(mTempDir, "test-bundle-nolistener");
        
        final Bundle b = new Bundle("TestBundleNoListener");

        b.createBundle(bundleDir);

        Assert.assertNotNull(b.getBundleFile());
        // The bundle must be a regular, non-empty file, not a directory.
        Assert.assertTrue(b.getBundleFile().exists() && b.getBundleFile().isFile());
        Assert.assertTrue(b.getBundleFile().length() > 0);
    }

    public void testCreateBundleTwice() throws Exception {
        final File secondDir = new File(mTempDir, "test-bundle-second");
        final Bundle b = new Bundle("TestBundleTwice");

        b.createBundle(new File(mTempDir, "test-bundle-first"));
        final File first = b.getBundleFile();
        b.createBundle(secondDir);

        // The second bundle goes to its own directory and leaves the first one in place.
        Assert.assertEquals(secondDir, b.getBundleFile().getParentFile());
        // The first file must still hold data after the second createBundle call.
        Assert.assertTrue(first.length() > 0);
    }

    public void testBundleListener() throws Exception {
        final File bundleDir = new File(mTempDir, "test-bundle-listener");
        // AtomicBoolean lets the anonymous listener record calls through captured final
        // references. The checks after createBundle show that started and finished run before it
        // returns.
        final AtomicBoolean startCalled = new AtomicBoolean(false);
        final AtomicBoolean finishCalled = new AtomicBoolean(false);

        final Bundle b = new Bundle("TestBundleListener", false);

        b.createBundle(bundleDir, new BundleProgressListener() {
            @Override
            public void started() {
                startCalled.set(true);
            }

            @Override
            public void progessUpdate(int stage, int maxStage) {
                Assert.assertTrue("Stage in listener (" + stage + ") should never be more than the max stage (" + maxStage + ")", stage <= maxStage);
                // Every progress update must report exactly nine stages and a current stage that
                // does not exceed that maximum.
                Assert.assertTrue("max stage (" + maxStage + ") == 9", maxStage == 9);
            }
            
            @Override
            public void finished(boolean successful) {
                finishCalled.set(true);
            }
        });

        Assert.assertTrue(startCalled.get());
        Assert.assertTrue(finishCalled.get());
        Assert.assertNotNull(b.getBundleFile());
        Assert.assertTrue(b.getBundleFile().exists() && b.getBundleFile().isFile());
        Assert.assertTrue(b.getBundleFile().length() > 0);
     }

}

package com.raldaro.common.support;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestBundleManager extends TestCase {

    private static final class Handler implements BundleRequestHandler {
        public boolean mCalled = false;

        public void generateBundle() throws Throwable {
            this.mCalled = true;
        }
    }

    public void testAddingHandler() {
        Handler h = new Handler();
        // BundleManager is a shared singleton, so every test removes the handlers it adds to leave
        // it empty for the next test.
        BundleManager.getInstance().addHandler(h);
        Assert.assertTrue(BundleManager.getInstance().removeHandler(h));
        // A second removal of the same handler reports false.
        Assert.assertFalse(BundleManager.getInstance().removeHandler(h));
    }

    public void testAllHandlersCalled() throws InterruptedException {
        Handler h1 = new Handler();
        Handler h2 = new Handler();
        BundleManager.getInstance().addHandler(h1);
        BundleManager.getInstance().addHandler(h2);
        BundleManager.bundleRequested();
        // The checks below assume both handlers have run within 1.5 seconds of the request.
        Thread.sleep(1500);

        Assert.assertTrue(h1.mCalled);
        Assert.assertTrue(h2.mCalled);

        Assert.assertTrue(BundleManager.getInstance().removeHandler(h1));
        Assert.assertTrue(BundleManager.getInstance().removeHandler(h2));
    }

}

/*
 * Tests the shared BundleManager instance: a handler can be removed exactly once after being
 * added, and a bundle request reaches every registered handler. Because the manager is a
 * singleton, each test removes what it adds so later tests see no leftover handlers.
 */
package com.raldaro.common.support;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestBundleManager extends TestCase {

    private static final class Handler implements BundleRequestHandler {
        /**
         * Volatile so a write made on the thread that runs the handler is seen by the test thread.
         */
        public volatile boolean mCalled = false;
        private final CountDownLatch mDone = new CountDownLatch(1);

        public void generateBundle() throws Throwable {
            this.mCalled = true;
            mDone.countDown();
        }
    }

    public void testAddingHandler() {
        Handler h = new Handler();
        BundleManager.getInstance().addHandler(h);
        Assert.assertTrue(BundleManager.getInstance().removeHandler(h));
        Assert.assertFalse(BundleManager.getInstance().removeHandler(h));
    }

    public void testAllHandlersCalled() throws InterruptedException {
        Handler h1 = new Handler();
        Handler h2 = new Handler();
        BundleManager.getInstance().addHandler(h1);
        BundleManager.getInstance().addHandler(h2);
        try {
            BundleManager.bundleRequested();
            // The checks below wait up to 1.5 seconds for each handler to run after the request.
            h1.mDone.await(1500, TimeUnit.MILLISECONDS);
            // The waits run in sequence, so a request that reaches neither handler costs up to 3
            // seconds before the asserts fail; the result of await is ignored and mCalled decides.
            h2.mDone.await(1500, TimeUnit.MILLISECONDS);

            Assert.assertTrue(h1.mCalled);
            Assert.assertTrue(h2.mCalled);
        } finally {
            Assert.assertTrue(BundleManager.getInstance().removeHandler(h1));
            Assert.assertTrue(BundleManager.getInstance().removeHandler(h2));
        }
    }

}

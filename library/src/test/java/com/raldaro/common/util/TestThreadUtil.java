package com.raldaro.common.util;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestThreadUtil extends TestCase {

    private static final String SYSTEM_NAME = "system";
    private static final String MAIN_NAME = "main";

    /*
     * Positive test for getting root thread group.
     */
    public void testFindRootThreadGroup() {
        // Find the root thread group and ensure it looks normal.
        ThreadGroup root = ThreadUtil.findRootThreadGroup();
        Assert.assertNotNull(root);
        Assert.assertNull(root.getParent());
        // The topmost thread group is the one without a parent. It is expected to be named
        // "system".
        Assert.assertTrue(SYSTEM_NAME.equals(root.getName()));
    }

    /*
     * Positive test for getting main thread group.
     */
    public void testFindMainThreadGroup() {
        // Find our main thread group and ensure it looks normal.
        ThreadGroup main = ThreadUtil.findMainThreadGroup();
        Assert.assertNotNull(main);
        Assert.assertTrue(MAIN_NAME.equals(main.getName()));

        // Find the parent of the main. Ensure it too looks normal.
        ThreadGroup root = main.getParent();
        // This assumes the test runs in a group named "main" that sits directly under the root.
        Assert.assertNull(root.getParent());
        Assert.assertTrue(SYSTEM_NAME.equals(root.getName()));
    }

    /*
     * Positive test for creating a thread in the main thread group.
     */
    public void testCreateMainThread() {
        // The thread is created but never started. Only its name and group are checked.
        Thread t = ThreadUtil.createMainThread(new Runnable() {
            public void run() {
                // nop
            }
        }, "My Thread Name");

        // Ensure the name is right.
        Assert.assertTrue("My Thread Name".equals(t.getName()));

        // Ensure it's in the right thread group.
        Assert.assertEquals(ThreadUtil.findMainThreadGroup(),
                t.getThreadGroup());
    }

    /*
     * Positive test for testing a child ThreadGroup.
     */
    public void testFindChildGroup() {
        // Find the root thread group and ensure it looks normal.
        ThreadGroup root = ThreadUtil.findRootThreadGroup();
        Assert.assertNotNull(root);
        Assert.assertNull(root.getParent());
        Assert.assertTrue(SYSTEM_NAME.equals(root.getName()));

        // The lookup is by name among the root's child groups.
        ThreadGroup main = ThreadUtil.findChildGroup(root, MAIN_NAME);
        Assert.assertTrue(MAIN_NAME.equals(main.getName()));
    }

}

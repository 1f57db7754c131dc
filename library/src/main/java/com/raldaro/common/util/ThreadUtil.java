package com.raldaro.common.util;

/**
 * Helpers for thread groups: threads created here belong to the JVM's "main" group rather than to
 * whichever group the caller runs in.
 */
public final class ThreadUtil
{
    private static final String MAIN_GROUP_NAME = "main";

    private ThreadUtil()
    {
    }

    /**
     * Creates (but does not start) a thread in the "main" thread group.
     */
    public static Thread createMainThread(Runnable runnable, String name)
    {
        return new Thread(findMainThreadGroup(), runnable, name);
    }

    /**
     * @return the "main" thread group directly below the root group
     */
    public static ThreadGroup findMainThreadGroup()
    {
        return findChildGroup(findRootThreadGroup(), MAIN_GROUP_NAME);
    }

    /**
     * @return the thread group that has no parent
     */
    public static ThreadGroup findRootThreadGroup()
    {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (group.getParent() != null)
        {
            group = group.getParent();
        }
        return group;
    }

    /**
     * @return the direct child group of the given group with the given name, or null
     */
    public static ThreadGroup findChildGroup(ThreadGroup group, String name)
    {
        ThreadGroup[] children = new ThreadGroup[group.activeGroupCount() + 1];
        int count = group.enumerate(children, false);
        for (int i = 0; i < count; i++)
        {
            if (name.equals(children[i].getName()))
            {
                return children[i];
            }
        }
        return null;
    }
}

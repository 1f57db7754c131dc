package com.raldaro.common.launcher.runner;

import com.raldaro.common.util.ThreadUtil;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory providing threads used to read and write to processes.
 *
 */
class ProcessIOThreadFactory implements ThreadFactory
{
    /**
     * The prefix given to every thread created by this factory.
     */
    private static final String POOL_NAME = "ProcessReader";
    /**
     * Thread number generator.
     */
    private final AtomicInteger mThreadNumber = new AtomicInteger(1);
    /**
     * The thread group for the executor threads.
     */
    private static final ThreadGroup sThreadGroup = new ThreadGroup(ThreadUtil.findMainThreadGroup(), "Process I/O Group");

    /**
     * Retrieves the thread group shared by all process I/O threads.
     * @return the thread group.
     */
    static ThreadGroup getThreadGroup()
    {
        // This static group also holds the dispatcher thread, so all process I/O threads share one
        // group.
        return sThreadGroup;
    }

    /**
     * Creates an executor thread.
     * Same as defined by the default constructor except that it creates a thread in the
     * appropriate thread group and sets the daemon flag correctly.
     */
    public Thread newThread(Runnable r)
    {
        // Names run ProcessReader-1, ProcessReader-2 and so on per factory instance, since the
        // counter is not static.
        String name = POOL_NAME + "-" + mThreadNumber.getAndIncrement();
        Thread result = new Thread(getThreadGroup(), r, name);

        // Daemon so pending process I/O never keeps the JVM from exiting.
        result.setDaemon(true);

        return result;
    }
}

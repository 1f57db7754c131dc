/*
 * Queues support bundle tasks onto one shared background thread, so they run one at a time in the
 * order they were submitted.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.support.BundleManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs support bundle tasks on a single daemon thread.
 */
public class SupportBundleExecutor
{
    private static final String POOL_NAME = "SupportBundleExecutor";
    private static final AtomicLong sCounter = new AtomicLong(0);

    /**
     * Threads are daemons, so a queued task does not keep the JVM alive, and they join
     * BundleManager's thread group. A worker that dies is replaced by a thread with the next
     * counter number, such as SupportBundleExecutor-1.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r)
        {
            String name = POOL_NAME + "-" + sCounter.getAndIncrement();
            Thread t = new Thread(BundleManager.getInstance().getThreadGroup(), r, name);
            t.setDaemon(true);
            return t;
        }
    });

    private SupportBundleExecutor() {}

    /**
     * Returns at once; the command runs later on the executor's thread.
     */
    public static void execute(Runnable command)
    {
        sExecutor.execute(command);
    }
}

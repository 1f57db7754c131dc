/*
 * Supplies the daemon threads that read and write a process's streams. All of them go into one
 * static "Process I/O Group" whose parent is the group ThreadUtil.findMainThreadGroup returns, and
 * each is named from a per-factory counter.
 */
package com.raldaro.common.launcher.runner;

import com.raldaro.common.util.ThreadUtil;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to create threads that will be used to do read/write operations
 * to the I/O streams from a Process.
 *
 */
class ProcessIOThreadFactory implements ThreadFactory
{
    private static final String POOL_NAME = "ProcessReader";
    
    /**
     * Starts at 1 for each factory instance; getAndIncrement keeps names unique under concurrent
     * calls, giving ProcessReader-1, ProcessReader-2 and so on.
     */
    private final AtomicInteger mThreadNumber = new AtomicInteger(1);      
    private static final ThreadGroup sThreadGroup 
            = new ThreadGroup(ThreadUtil.findMainThreadGroup(), 
                              "Process I/O Group");
    
    static ThreadGroup getThreadGroup()
    {
        return sThreadGroup;
    }
    
    public Thread newThread(Runnable r)
    {
        String name = new StringBuffer().append(POOL_NAME)
                                        .append("-")
                                        .append(mThreadNumber.getAndIncrement()).toString();
        Thread result = new Thread(getThreadGroup(), r, name);
        // Daemon status keeps these stream threads from holding the JVM open once the other
        // threads finish.
        result.setDaemon(true);
        return result;        
    }
}

/*
 * Gathers Linux memory, CPU, network, process and thread details: the inherited Unix collection
 * writes first, then each command below runs in listed order into the same stream, and only when
 * SysInfo reports Linux.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.OutputStream;

public class LinuxSystemCollector extends UnixCollector
{   
    
    private final String[][] mLinuxCommands =
        {
                { "free", "-m" },
                { "cat", "/proc/cpuinfo" },
                { "/sbin/ifconfig", "-a" },
                { "top", "-b", "-n", "1", "-c", "-S", "-s" },
                { "/bin/netstat", "-natp" },
                { "ps", "-emo", "pid,tid,class,rtprio,ni,pri,psr,%cpu,stat,wchan:14,args"},
        };
    
    public void collect(OutputStream output, Logger logger) throws Exception
    {   
        super.collect(output, logger);
        
        runCommands( mLinuxCommands, logger, output );
    }

    public boolean enabled()
    {
        return SysInfo.isLinux();
    }

    protected String getOSName()
    {
        return "Linux";
    }
}

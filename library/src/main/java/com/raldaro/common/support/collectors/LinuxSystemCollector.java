/*
 * Gathers Linux diagnostics. collect runs the inherited Unix collection and then this command list
 * through runCommands, which logs and skips commands that fail with BundleException. The list
 * covers memory, CPU, interfaces, virtual memory, mounts, one batch snapshot of top, TCP sockets,
 * and a per-thread ps listing. enabled limits the collector to Linux hosts, and getOSName names it
 * and its output file.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.OutputStream;

public class LinuxSystemCollector extends UnixCollector {
    ///////////////////////////////////////////////////////////////////////////
    // Commands

    private final String[][] mLinuxCommands = {
        new String[] { "free", "-m" },
        new String[] { "cat",  "/proc/cpuinfo" },

        // ifconfig may live in /sbin or /bin, so both locations are tried
        new String[] { "/bin/sh", "-c", "/usr/bin/test -x /sbin/ifconfig && /sbin/ifconfig -a || /bin/true" },
        new String[] { "/bin/sh", "-c", "/usr/bin/test -x /bin/ifconfig  && /bin/ifconfig  -a || /bin/true" },

        new String[] { "/bin/sh", "-c", "/usr/bin/test -x /usr/bin/vmstat  && /usr/bin/vmstat  -s || /bin/true" },
        new String[] { "/bin/sh", "-c", "/usr/bin/test -x /bin/mount  && /bin/mount || /bin/true" },
        new String[] { "top",  "-b", "-n", "1", "-c", "-S", "-s" },

        new String[] { "/bin/sh", "-c", "/usr/bin/test -x /bin/netstat && /bin/netstat -natp || /bin/true" },
        new String[] { "/bin/sh", "-c", "/usr/bin/test -x /usr/bin/netstat  && /usr/bin/netstat -natp || /bin/true" },

        new String[] { "ps", "-emo", "pid,tid,class,rtprio,ni,pri,psr,%cpu,stat,wchan:14,args" }
    };

    public void collect( OutputStream output, Logger logger)
        throws Exception
    {
        super.collect(output, logger);
        // ifconfig and netstat are each tried in two locations behind a test -x guard. A missing
        // copy produces empty output with exit code 0. A tool present in both places appears twice
        // in the output.
        runCommands(mLinuxCommands, logger, output);
    }

    public boolean enabled() {
        return SysInfo.isLinux();
    }

    protected String getOSName() {
        return "Linux";
    }

}

/*
 * Gathers Linux diagnostics after the shared Unix ones. Every file in /etc whose name contains
 * "release" is dumped, then the Linux commands run, then selected /proc files are dumped. Each
 * step appends to the same stream, so the report follows the order of these calls.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStream;

/**
 * Extensions to the {@link UnixCollector} that collect stuff for Linux
 */
public class LinuxSystemCollector
    extends UnixCollector
{
    /**
     * The ifconfig and netstat entries are paired to probe two install paths. Each is guarded by
     * test -x, so only the one present prints output, and the other still exits 0.
     */
    private final String[][] mLinuxCommands = {
        {"free", "-m"},  // Get information about free and used memory
        {"/bin/sh", "-c", "/usr/bin/test -x /sbin/ifconfig && /sbin/ifconfig -a || /usr/bin/true"},
        {"/bin/sh", "-c", "/usr/bin/test -x /bin/ifconfig  && /bin/ifconfig  -a || /usr/bin/true"},
        {"/bin/sh", "-c", "/usr/bin/test -x /usr/bin/vmstat  && /usr/bin/vmstat  -s || /usr/bin/true"},
        {"/bin/sh", "-c", "/usr/bin/test -x /bin/mount  && /bin/mount || /usr/bin/true"},
        {"top", "-b", "-n", "1", "-c", "-S", "-s"},
        {"/bin/sh", "-c", "/usr/bin/test -x /bin/netstat  && /bin/netstat -natp || /usr/bin/true"},
        {"/bin/sh", "-c", "/usr/bin/test -x /usr/bin/netstat  && /usr/bin/netstat -natp || /usr/bin/true"},
        {"ps", "-emo", "pid,tid,class,rtprio,ni,pri,psr,%cpu,stat,wchan:14,args"},
    };

    /**
     * /proc/self resolves to the process that opens it, so this dumps the collecting JVM's own
     * memory mappings.
     */
    private final String[] mInterestingFiles = {
        "/proc/cpuinfo",
        "/proc/self/maps",
    };

    @Override
    public void collect(OutputStream os, Logger logger)
        throws Exception
    {
        super.collect(os, logger);  // first do the uname etc things

        dumpReleaseFiles(os, logger);
        runCommands(mLinuxCommands, logger, os);
        dumpFileContents(mInterestingFiles, logger, os);
    }

    /**
     * listFiles returns null if /etc cannot be listed, and the null check turns that into no
     * output. Matches come in whatever order the file system returns. A failure while dumping one
     * of these files leaves collect, unlike the string-array overload, which logs and continues.
     */
    private void dumpReleaseFiles(OutputStream os, Logger logger)
        throws Exception
    {
        File etc = new File("/etc");
        File[] matchingFiles = etc.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name)
            {
                // Substring match anywhere in the name, so both "os-release" and "redhat-release"
                // qualify.
                if (name.indexOf("release") != -1)
                    return true;
                else
                    return false;
            }
        });

        if (matchingFiles != null)
        {
            for (int i = 0; i < matchingFiles.length; i++)
            {
                dumpFileContents(matchingFiles[i], logger, os);
            }
        }
    }

    public boolean enabled()
    {
        return SysInfo.isLinux();
    }

    @Override
    protected String getOSName()
    {
        return "Linux";
    }
}

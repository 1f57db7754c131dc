/*
 * Gathers HP-UX diagnostics: the shared Unix commands and files come first, then the HP-UX
 * commands, then the contents of the listed files, all appended to one stream in that order.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.OutputStream;

/**
 * Extensions to the {@link UnixCollector} that collect stuff for HP-UX
 */
public class HPUXSystemCollector
    extends UnixCollector
{
    /**
     * Several entries, such as model and getconf, are given by bare program name. If one cannot be
     * started, runCommand turns the IOException into a BundleException, which runCommands logs
     * before moving on.
     */
    private final String[][] mHPUXCommands= {
        {"/usr/sbin/swapinfo","-tam"},
        {"/usr/sbin/kmtune"},
        {"model","-D"},
        {"getconf", "KERNEL_BITS"},
        {"getconf", "HW_32_64_CAPABLE"},
        {"getconf", "CPU_CHIP_TYPE"},
        {"getconf", "CPU_VERSION"},
        {"/bin/sh", "-c", "/usr/bin/test -x /usr/sbin/mount && /usr/sbin/mount || /usr/bin/true"},
        {"/usr/sbin/lanscan", "-v"},
        {"/usr/bin/netstat", "-na"},
    };

    private final String[] mInterestingFiles = {
        "/etc/rc.log",
    };


    @Override
    public void collect(OutputStream os, Logger logger)
        throws Exception
    {
        super.collect(os, logger);
        runCommands(mHPUXCommands, logger, os);
        // A missing /etc/rc.log is written as a 'does not exist' note rather than an error.
        dumpFileContents(mInterestingFiles, logger, os);
    }

    public boolean enabled()
    {
        return SysInfo.isHPUX();
    }

    @Override
    protected String getOSName()
    {
        return "HP-UX";
    }
}

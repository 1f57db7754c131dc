/*
 * Gathers Solaris diagnostics after the shared Unix ones, then dumps /etc/system. Unlike the other
 * collectors, it loops over its commands itself so it can first check that each program file
 * exists.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.support.BundleException;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.File;
import java.io.OutputStream;

/**
 * Extensions to the {@link UnixCollector} that collect stuff for Solaris
 */
public class SolarisSystemCollector
    extends UnixCollector
{
    private final String[][] mSolarisCommands = {
        {"/usr/bin/showrev", "-a"},
        {"/usr/sbin/psrinfo", "-v"},
        {"/usr/sbin/prtdiag", "-v"},
        {"/usr/bin/isainfo", "-v"},
        {"/usr/bin/isalist"},
        {"/usr/sbin/ifconfig", "-a"},
        {"/bin/sh", "-c", "/usr/bin/test -x /usr/sbin/mount && /usr/sbin/mount || /usr/bin/true"},
        {"/bin/sh", "-c", "/usr/bin/test -x /usr/bin/zonename  && /usr/bin/zonename || /usr/bin/true"},
        {"/bin/sh", "-c", "/usr/bin/test -x /usr/sbin/zoneadm  && /usr/sbin/zoneadm list -i -c -v || /usr/bin/true"},
        {"/usr/sbin/sysdef"},
        {"/usr/sbin/swap","-l"},
        {"/usr/sbin/vmstat","1","1"},
        {"/usr/bin/prstat", "-L", "-c", "-n", "1000", "1", "1"},
        {"/usr/bin/netstat", "-na"},
    };

    private final String[] mInterestingFiles = {
        "/etc/system",
    };

    @Override
    public void collect(OutputStream os, Logger logger)
        throws Exception
    {
        super.collect(os, logger); // first do the uname etc things
        for (int i = 0; i < mSolarisCommands.length; i++)
        {
            // Only the first element is checked. For the sh -c entries this tests /bin/sh, and the
            // inner test -x guard handles the real tool.
            if (new File(mSolarisCommands[i][0]).exists())
            {
                try
                {
                    runCommand(mSolarisCommands[i], logger, os);
                }
                catch(BundleException ioe)
                {
                    // A BundleException from one command is logged and the loop continues; any
                    // other exception type leaves collect.
                    logger.error("Could not run: " + mSolarisCommands[i][0] + " skipping it", ioe);
                }
            }
            else
            {
                // Example: if /usr/sbin/swap is missing, this logs "Skipping /usr/sbin/swap[...]
                // as it does not exist on this system". A single-element command omits the [...]
                // marker.
                logger.info("Skipping " + mSolarisCommands[i][0] + (mSolarisCommands[i].length > 1 ? "[...]" : "") +
                                " as it does not exist on this system");
            }
        }
        dumpFileContents(mInterestingFiles, logger, os);
    }

    public boolean enabled()
    {
        return SysInfo.isSolaris();
    }

    @Override
    protected String getOSName()
    {
        return "Solaris";
    }
}

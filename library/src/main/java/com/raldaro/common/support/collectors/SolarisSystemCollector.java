/*
 * Runs Solaris diagnostic commands after the inherited Unix collection. Unlike the other platform
 * collectors, it loops itself instead of calling runCommands. That lets it skip, with an info log,
 * any command whose program path does not exist. Commands that exist but throw BundleException are
 * logged as errors and skipped; any other exception propagates out of collect.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.BundleException;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.File;
import java.io.OutputStream;

public class SolarisSystemCollector extends UnixCollector
{

    ///////////////////////////////////////////////////////////////////////////
    // Commands

    private final String[][] mSolarisCommands = {
        new String[] { "/usr/bin/showrev" },

        new String[] { "/usr/sbin/psrinfo", "-v" },
        new String[] { "/usr/bin/isainfo",  "-v" },
        new String[] { "/usr/bin/isalist" },

        new String[] { "/usr/sbin/ifconfig","-a" },
        new String[] { "/bin/sh", "-c", "/usr/bin/test -x /usr/sbin/mount && /usr/sbin/mount || /usr/bin/true" },
        new String[] { "/usr/bin/zonename" },
        new String[] { "/usr/sbin/zoneadm",  "list", "-i", "-c", "-v" },
        new String[] { "/usr/sbin/sysdef" },
        new String[] { "/usr/sbin/swap",    "-l" },
        new String[] { "/usr/bin/prstat",   "-L", "-c", "-n", "1000", "1", "1" },  // see man prstat -- CPU usage of LWPs
        new String[] { "/usr/bin/cat", "/etc/system" },

        new String[] { "/usr/bin/netstat", "-na" },
    }; // array of arrays

    public void collect( OutputStream output, Logger logger) throws Exception {
        super.collect(output, logger);

        for (int i = 0; i < mSolarisCommands.length; i++) {

            // Only the first element is checked. The shell-wrapped mount entry passes because
            // /bin/sh exists, and its inner test -x guard decides whether mount runs. The check
            // works on paths, and every entry here starts with an absolute one.
            if (new File(mSolarisCommands[i][0]).exists())
            {
                try {
                    runCommand(mSolarisCommands[i], logger, output);
                } catch (BundleException ioe) {
                    logger.error("Could not run: " + mSolarisCommands[i][0] + " skipping it", ioe);
                }
            }
            else
            {
                // A command with arguments is logged with a "[...]" suffix, for example "Skipping
                // /usr/sbin/psrinfo[...] as it does not exist on this system". /usr/bin/showrev
                // has no arguments, so it is logged without the suffix.
                logger.info(
                    "Skipping " + mSolarisCommands[i][0] +
                    ((mSolarisCommands[i].length>1)?"[...]":"") + 
                    " as it does not exist on this system");
            }
        }
    }

    public boolean enabled() {
        return SysInfo.isSolaris();
    }

    protected String getOSName() {
        return "Solaris";
    }

}

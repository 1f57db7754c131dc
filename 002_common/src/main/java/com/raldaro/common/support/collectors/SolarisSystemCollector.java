/*
 * Gathers Solaris release, processor, zone, kernel and network details, writing after the
 * inherited Unix collection. It loops over its table itself, rather than calling runCommands, so
 * each program can be checked on disk first. It is enabled only when SysInfo reports Solaris.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.BundleException;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.File;
import java.io.OutputStream;

public class SolarisSystemCollector extends UnixCollector {

    private final String[][] mSolarisCommands =
    {
            { "/usr/bin/showrev" },
            { "/usr/sbin/psrinfo", "-v" },
            { "/usr/bin/isainfo", "-v" },
            { "/usr/bin/isalist" },
            { "/usr/sbin/ifconfig", "-a" },
            { "/usr/bin/zonename" },
            { "/usr/sbin/zoneadm", "list", "-i", "-c", "-v" },
            { "/usr/sbin/sysdef" },
            { "/usr/bin/prstat", "-L", "-c", "-n", "1000", "1", "1" },
            { "/usr/bin/cat", "/etc/system" },
            { "/usr/bin/netstat", "-na" },
    };

    public void collect(OutputStream output, Logger logger) throws Exception
    {
        super.collect(output, logger);

        for (int i = 0; i < mSolarisCommands.length; i++) {
            // Element 0 is tested as a file path, so every entry names its program by absolute
            // path.
            if (new File(mSolarisCommands[i][0]).exists()) {
                try {
                    runCommand(mSolarisCommands[i], logger, output);
                } catch (BundleException ioe) {
                    logger.error(new StringBuffer().append( "Could not run: ").append( mSolarisCommands[i][0] ).append( " skipping it" ).toString(), ioe );
                }
            } else {
                // Rows with arguments add "[...]", e.g. "Skipping /usr/sbin/psrinfo[...] as it
                // does not exist on this system".
                logger.info(new StringBuffer().append("Skipping ").append(mSolarisCommands[i][0]).append(mSolarisCommands[i].length > 1 ? "[...]" : "").append( " as it does not exist on this system" ).toString());
            }
        }
    }

    public boolean enabled()
    {
        return SysInfo.isSolaris();
    }

    protected String getOSName()
    {
        return "Solaris";
    }
}

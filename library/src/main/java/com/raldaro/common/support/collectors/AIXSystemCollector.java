/*
 * Gathers AIX diagnostics. collect first runs the inherited Unix collection, then passes a fixed
 * AIX command list to runCommands, which runs the commands in order and logs and skips any that
 * throw BundleException. enabled limits the collector to hosts where SysInfo reports AIX.
 * getOSName supplies the collector name and output path built in SystemCollector.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.OutputStream;

public class AIXSystemCollector extends UnixCollector {
    ///////////////////////////////////////////////////////////////////////////
    // Commands

    private final String[][] mAIXCommands = {
        new String[] { "/usr/sbin/lsattr", "-EHl", "sys0", "-a", "realmem", "-a", "modelname" },
        new String[] { "/usr/bin/oslevel" },
        new String[] { "/usr/bin/oslevel", "-r" },
        new String[] { "/usr/bin/oslevel", "-rq" },
        new String[] { "/bin/sh", "-c", "/usr/bin/test -x /usr/bin/lparstat && /usr/bin/lparstat -i || /usr/bin/true" },
        new String[] { "/bin/sh", "-c", "/usr/bin/test -x /usr/sbin/mount && /usr/sbin/mount || /usr/bin/true" },
        new String[] { "/etc/ifconfig", "-a" },
        new String[] { "/usr/sbin/prtconf" },
        new String[] { "/usr/bin/netstat", "-na" },
    }; // array of arrays

    public void collect( OutputStream output, Logger logger)
        throws Exception
    {
        super.collect(output, logger);
        // In entries wrapped in /bin/sh -c, the tool runs only if test -x finds it executable. The
        // trailing true gives exit code 0 when the tool is absent.
        runCommands(mAIXCommands, logger, output);
    }

    public boolean enabled() {
        return SysInfo.isAIX();
    }

    protected String getOSName() {
        return "AIX";
    }

}

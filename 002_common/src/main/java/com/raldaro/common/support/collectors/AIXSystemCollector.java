/*
 * Gathers AIX system details: the inherited Unix collection writes first, then each command in the
 * table runs in listed order into the same stream. The collector is enabled only when SysInfo
 * reports AIX.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.OutputStream;

public class AIXSystemCollector extends UnixCollector {

    /**
     * Each row is one command line: element 0 is the program path and the remaining elements are
     * its arguments.
     */
    private final String[][] mAIXCommands =
            {
            
                    { "/usr/sbin/lsattr", "-EHl", "sys0", "-a", "realmem", "-a", "modelname" },
                    { "/usr/bin/oslevel" },
                    { "/usr/bin/oslevel", "-r" },
                    { "/usr/bin/oslevel", "-rq" },
                    { "/etc/ifconfig", "-a" },
                    { "/usr/sbin/prtconf" },
                    { "/usr/bin/netstat", "-na" },
    };

    public void collect(OutputStream output, Logger logger) throws Exception
    {
        super.collect(output, logger);

        runCommands(mAIXCommands, logger, output);
    }

    public boolean enabled()
    {
        return SysInfo.isAIX();
    }

    protected String getOSName()
    {
        return "AIX";
    }
}

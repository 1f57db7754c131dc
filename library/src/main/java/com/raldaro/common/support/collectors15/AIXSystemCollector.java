/*
 * Gathers AIX diagnostics into one output stream: the inherited Unix commands and files are
 * written first, then each AIX command below runs in turn, and its exit code, duration and output
 * are appended.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.OutputStream;

/**
 * Extensions to the {@link UnixCollector} that collect stuff for AIX
 */
public class AIXSystemCollector
    extends UnixCollector
{
    /**
     * An entry wrapped in sh -c with a test -x guard falls through to true when the tool is
     * absent, so a missing tool gives a zero-exit entry with no output instead of a launch
     * failure.
     */
    private final String[][] mAIXCommands = {
        {"/usr/sbin/lsattr", "-EHl", "sys0", "-a", "realmem", "-a", "modelname"},
        {"/usr/bin/oslevel"},
        {"/usr/bin/oslevel", "-r"},
        {"/usr/bin/oslevel", "-rq"},
        {"/bin/sh", "-c", "/usr/bin/test -x /usr/bin/lparstat && /usr/bin/lparstat -i || /usr/bin/true"},
        {"/bin/sh", "-c", "/usr/bin/test -x /usr/sbin/mount && /usr/sbin/mount || /usr/bin/true"},
        {"/usr/bin/lslpp", "-la"},
        {"/etc/ifconfig", "-a"},
        {"/usr/sbin/prtconf"},
        {"/usr/bin/netstat", "-na"},
    };


    @Override
    public void collect(OutputStream os, Logger logger)
        throws Exception
    {
        super.collect(os, logger);
        runCommands(mAIXCommands, logger, os);
    }

    /**
     * Decides whether this collector applies on the current host.
     */
    public boolean enabled()
    {
        return SysInfo.isAIX();
    }

    @Override
    protected String getOSName()
    {
        return "AIX";
    }
}

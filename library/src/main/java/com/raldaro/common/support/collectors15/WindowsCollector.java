/*
 * Gathers Windows diagnostics by running each listed command in order and appending its exit code,
 * duration, stderr and stdout to the stream; no files are dumped.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.OutputStream;

/**
 * Extensions to the {@link SystemCollector} for Windows.
 */
public class WindowsCollector
    extends SystemCollector
{

    /**
     * The cmd /c entries let the shell expand %SystemRoot% and run the built-in set. Both
     * eventquery and wevtutil are tried, and a missing one simply records cmd's non-zero exit and
     * its error text.
     */
    private final String[][] mWindowsCommands = {
        {"ipconfig", "/all"},
        {"cmd", "/c", "set"},
        {"systeminfo"},
        {"tasklist", "/V"},
        {"netstat", "-n", "-a", "-o", "-r"},
        {"sc", "queryex", "type=", "service", "state=", "all"},
        { "cmd", "/c", "cscript", "%SystemRoot%\\system32\\eventquery.vbs", "/l", "application", "/l", "system", "/v", "/r", "20", "/fo", "list"},
        { "cmd", "/c", "wevtutil.exe", "query-events", "System", "/rd:true", "/c:20", "/f:text"},
        { "cmd", "/c", "wevtutil.exe", "query-events", "Application", "/rd:true", "/c:20", "/f:text"},
    };


    @Override
    protected String getOSName()
    {
        return "Windows";
    }

    public boolean enabled()
    {
        return SysInfo.isWindows();
    }

    /**
     * Unlike the Unix collectors, there is no shared base step to run first.
     */
    public void collect(OutputStream os, Logger logger)
        throws Exception
    {
        runCommands(mWindowsCommands, logger, os);
    }
}

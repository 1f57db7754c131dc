package com.raldaro.common.support.collectors;

import com.raldaro.common.support.Logger;
import com.raldaro.common.util.SysInfo;

import java.io.OutputStream;

/**
 * Extensions to the {@link SystemCollector} for Windows. eventquery.vbs and wevtutil target
 * different Windows versions; the one that is absent just records its failing exit code and
 * output.
 */
public class WindowsCollector extends SystemCollector {
    private final String[][] mWindowsCommands = {
        new String[] { "ipconfig", "/all" },
        new String[] { "cmd", "/c", "set" },
        new String[] { "systeminfo" },
        new String[] { "tasklist", "/V" },
        new String[] { "netstat", "-n", "-a", "-o", "-r" },
        new String[] { "sc", "queryex", "type=", "service", "state=", "all" },
        new String[] { "cmd", "/c", "cscript", "%SystemRoot%\\system32\\eventquery.vbs", "/l", "application", "/l", "system", "/v", "/r", "20", "/fo", "list" },
        new String[] { "cmd", "/c", "wevtutil.exe", "query-events", "System", "/rd:true", "/c:20", "/f:text" },
        new String[] { "cmd", "/c", "wevtutil.exe", "query-events", "Application", "/rd:true", "/c:20", "/f:text" },
    };

    public void collect( OutputStream output, Logger logger)
        throws Exception
    {
        runCommands(mWindowsCommands, logger, output);
    }

    /**
     * Reports itself enabled only when SysInfo detects Windows.
     */
    public boolean enabled() {
        return SysInfo.isWindows();
    }

    protected String getOSName() {
        return "Windows";
    }
}

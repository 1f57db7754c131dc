/*
 * Collects Unix diagnostics into one stream: it runs a fixed set of commands through the
 * SystemCollector helpers, then appends the contents of a few name-service configuration files.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.Logger;

import java.io.OutputStream;

/**
 * Extensions to {@link SystemCollector} that apply to most versions of Unix.
 */
public abstract class UnixCollector extends SystemCollector {
    /**
     * ulimit is a shell builtin with no executable of its own, so it runs through /bin/sh -c.
     */
    private final String[][] mUnixCommands = {
        new String[] { "uname", "-a" },
        new String[] { "uptime" },
        new String[] { "id" },
        new String[] { "/bin/sh", "-c", "ulimit -a" },
        new String[] { "df" },
        new String[] { "env" },
        new String[] { "locale" },
        new String[] { "ps", "-ef" },
    };

    private final String[] mInterestingFiles = {
        "/etc/hosts",
        "/etc/nsswitch.conf",
        "/etc/netsvc.conf",
    };

    public void collect( OutputStream output, Logger logger)
        throws Exception
    {
        runCommands(mUnixCommands, logger, output);
        dumpFileContents(mInterestingFiles, logger, output);
    }
}

/*
 * Runs commands and dumps files common to Unix systems. Subclasses call this collect first, so
 * these sections open their reports.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.support.Logger;

import java.io.OutputStream;

/**
 * Extensions to {@link SystemCollector} that apply to most versions of Unix.
 */
public abstract class UnixCollector
    extends SystemCollector
{
    private final String[][] mUnixCommands = {
        {"uname", "-a" },
        {"uptime"},
        {"id"},
        {"/bin/sh", "-c", "ulimit -a"},
        {"df"},
        {"env"},
        {"locale"},
        {"ps", "-ef"},
    };

    /**
     * A path missing on this system gets a 'does not exist or is not a file' note instead of
     * failing the collection.
     */
    private final String[] mInterestingFiles = {
        "/etc/hosts",
        "/etc/nsswitch.conf",
        "/etc/netsvc.conf",
    };

    /**
     * Commands all run before any file is dumped.
     */
    public void collect(OutputStream os, Logger logger)
        throws Exception
    {
        runCommands(mUnixCommands, logger, os);
        dumpFileContents(mInterestingFiles, logger, os);
    }
}

/*
 * Base class for per-OS collectors. It derives the collector name and output path from getOSName,
 * and provides helpers that run external commands or copy files into the output under a header.
 * runCommand keeps static failure records keyed by a hash of the argument array. A first timeout
 * puts the command in a blackout period, and a second failure blacklists it for as long as the
 * class stays loaded. All subclass instances share these records.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.BundleException;
import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.HashUtil;
import com.raldaro.common.util.ProcessExec;
import com.raldaro.common.util.StringUtil;
import com.raldaro.common.util.ThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class SystemCollector implements DataCollector {
    /**
     * Maps a command hash to the time, in milliseconds, of its last recorded failure. A present
     * entry means one failure is on record.
     */
    private final static Map sFailedCommands = new HashMap(2);

    /**
     * Hashes of commands that failed twice; runCommand reports them as skipped instead of running
     * them.
     */
    private final static Set sBlacklistedCommands = new HashSet(2);
    
    /**
     * Wait limit per command in milliseconds, read once from the system property. It falls back to
     * 30000 when the property is unset or not a number.
     */
    private final static long COMMAND_TIMEOUT = Long.getLong("com.raldaro.support-bundle.op-timeout", 30000).longValue();

    /**
     * Blackout length after a first failure, from its own property, defaulting to 3600000 ms.
     */
    private final static long TIMEOUT_PERIOD = Long.getLong("com.raldaro.support-bundle.op-blackout", 3600000).longValue();

    protected abstract String getOSName();

    public String getCollectorName() {
        return getOSName() + " specific system info";
    }

    public String getSuggestedLocation() {
        // For example, getOSName returning "Linux" gives system/Linux-system-info.txt, using the
        // platform separator.
        return "system" + File.separator +  getOSName() + "-system-info.txt";
    }

    protected void runCommands( String[][] args, Logger logger, OutputStream output)
            throws Exception {
        for (int i = 0; i < args.length; i++) {
            try {
                // A BundleException from one command is logged and the loop moves on. Any other
                // exception stops the remaining commands and propagates.
                runCommand(args[i], logger, output);
            } catch (BundleException ioe) {
                logger.error("Could not run: " + args[i][0] + " skipping it", ioe);
            }
        }
    }
    
    protected void dumpFileContents(String[] files, Logger logger, OutputStream output)
            throws Exception {
        for (int i = 0; i < files.length; i++) {
            try {
                // Catches every Exception for each file, so one bad path does not stop the rest.
                dumpFileContents(new File(files[i]), logger, output);
            } catch (Exception ioe) {
                logger.error("Could not dump contents of " + files[i], ioe);
            }
        }
    }

    protected void dumpFileContents(File file, Logger logger, OutputStream output)
            throws Exception {
        // Text is encoded with the platform default charset. Each file gets its path and a rule,
        // followed by exactly one of: a missing-file note, an unreadable note, or its size and raw
        // bytes.
        output.write(("\n" + file.getAbsolutePath() + "\n").getBytes());
        output.write("----------------------------------------------------------------------\n".getBytes());
        if (!file.isFile()) {
            output.write(" (does not exist or is not a file)\n".getBytes());
        } else if (!file.canRead()) {
            output.write(" (not readable)\n".getBytes());
        } else {
            output.write(("    [size]: " + file.length() + " bytes\n").getBytes());
            output.write("[contents]:\n".getBytes());
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                CommonFileUtil.saveStream(fis, output);
            } finally {
                // Closes the input whether or not the copy succeeds.
                CommonFileUtil.close(fis);
            }
            output.write("\n".getBytes());
        }
    }

    protected void runCommand(String[] args, Logger logger, OutputStream output)
            throws Exception {
        final Integer commandID = HashUtil.hashArray(args);

        // The blacklist is checked before the blackout, so a blacklisted command always gets the
        // permanent message.
        if (isBlacklisted(commandID)) {
            output.write("Command Not Executed\n".getBytes());
            output.write("----------------------------------------------------------------------\n".getBytes());
            output.write("The command\n  ".getBytes());
            output.write(StringUtil.coerceAndJoinArray(args, " ").getBytes());
            output.write("\n".getBytes());
            output.write("has failed at least twice and will no longer be included in support bundles\n\n".getBytes());
            return;
        }
        
        if (isInTimeout(commandID)) {
            output.write("Command Not Executed\n".getBytes());
            output.write("----------------------------------------------------------------------\n".getBytes());
            output.write("The command\n  ".getBytes());
            output.write(StringUtil.coerceAndJoinArray(args, " ").getBytes());
            output.write("\n".getBytes());
            output.write("has failed recently and will not be executed for a while.\n\n".getBytes());
            return;
        }
       
        // The command header is written before the process starts, so it appears even when the
        // wait later times out.
        ProcessExec proc = new ProcessExec(args[0] + " process collector", args, true);
        String name = proc.getArgsAsText();
        output.write("\n".getBytes());
        output.write(name.getBytes());
        output.write("\n".getBytes());
        output.write("----------------------------------------------------------------------\n".getBytes());
        Thread t = ThreadUtil.createMainThread(proc, "support bundle thread");
        // A daemon thread does not keep the JVM alive if the command never finishes.
        t.setDaemon(true);

        t.start();

        // The timed wait below starts only after waitForStart returns.
        proc.waitForStart();

        int exitCode = -1;
        try {
            exitCode = proc.waitFor(COMMAND_TIMEOUT);
        } catch (InterruptedException ie) {
            logger.error("Timed out or interrupted while waiting for " + name, ie);
            commandFailed(commandID);
            output.write(("Timed out after " + COMMAND_TIMEOUT + " ms while waiting for the command to finish\n\n").getBytes());
            return;
        }

        // Any run that completes counts as a success, whatever its exit code, and clears both
        // failure records for the command.
        commandSucceeded(commandID);

        String text = "[exit code]: " + exitCode + "\n";
    
        output.write(text.getBytes());
        output.write("\n".getBytes());
        // Output order is: exit code, a blank line, stdout, then stderr, each followed by a
        // newline.
        output.write(proc.getStdoutText().getBytes());
        output.write("\n".getBytes());
        output.write(proc.getStderrText().getBytes());
        output.write("\n".getBytes());
        proc = null;
    }
    
    private synchronized boolean isBlacklisted(final Integer commandID) {
        if (sBlacklistedCommands.contains(commandID)) {
            return true;
        }

        return false;
    }
    
    private synchronized boolean isInTimeout(final Integer commandID) {
        final Long when = (Long)sFailedCommands.get(commandID);
        
        if (when != null) {
            // Trace with the default period: a failure recorded at 1000 keeps the command blocked
            // at 3601000, where elapsed time equals the period, and lets it run again at 3601001.
            // The stale timestamp stays in the map.
            if ((System.currentTimeMillis() - when.longValue()) > TIMEOUT_PERIOD) {
                return false;
            }
        } else {
            return false;
        }
        
        return true;
    }
    
    private synchronized void commandFailed(final Integer commandID) {
        // An existing entry means a second failure, even if the blackout has expired, so the
        // command is blacklisted instead of getting a fresh timeout. Only a success in between
        // resets this.
        if (sFailedCommands.containsKey(commandID)) {
            sFailedCommands.remove(commandID);
            sBlacklistedCommands.add(commandID);
        } else {
            sFailedCommands.put(commandID, new Long(System.currentTimeMillis()));
        }
    }
    
    private synchronized void commandSucceeded(final Integer commandID) {
        sBlacklistedCommands.remove(commandID);
        sFailedCommands.remove(commandID);
    }
}

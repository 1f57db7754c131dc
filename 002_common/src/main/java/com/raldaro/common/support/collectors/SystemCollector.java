/*
 * Base for the per-OS system collectors: a subclass supplies getOSName, which fixes the
 * collector's name and bundle path, and feeds command tables to runCommands. Each command is run
 * through ProcessExec and appended to the output as a headed block with its exit code, stdout and
 * stderr.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.support.BundleException;
import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.ProcessExec;

import java.io.File;
import java.io.OutputStream;

public abstract class SystemCollector implements DataCollector
{
    /**
     * For "Linux" the name becomes "Linux specific system info" and the location
     * "system/Linux-system-info.txt", with the platform separator.
     */
    protected abstract String getOSName();

    public String getCollectorName()
    {
        return new StringBuffer().append(getOSName()).append(" specific system info").toString();
    }

    public String getSuggestedLocation()
    {
        return new StringBuffer().append("system").append(File.separator).append(getOSName()).append("-system-info.txt").toString();
    }

    protected void runCommands(String[][] args, Logger logger, OutputStream output) throws Exception
    {
        // A BundleException from one command is logged and the next command runs; any other
        // exception stops the loop and propagates.
        for (int i = 0; i < args.length; i++) {
            try {
                runCommand(args[i], logger, output);
            } catch (BundleException ioe) {
                logger.error(new StringBuffer().append("Could not run: ").append(args[i][0]).append(" skipping it").toString(), ioe);
            }
        }
    }

    protected void runCommand(String[] args, Logger logger, OutputStream output) throws Exception
    {
        ProcessExec proc = new ProcessExec(new StringBuffer().append(args[0]).append(" process collector").toString(), args, true);
        proc.run();
        proc.waitForStart();
        // The int returned by waitFor is what the block reports as the exit code.
        int exitCode = proc.waitFor();
        String name = proc.getArgsAsText();

        // Text is encoded with the platform default charset by getBytes.
        output.write("\n".getBytes());
        output.write(name.getBytes());
        output.write("\n".getBytes());
        output.write("----------------------------------------------------------------------\n".getBytes());
        String text = new StringBuffer().append("[exit code]: ").append(exitCode).append("\n").toString();
        output.write(text.getBytes());
        output.write("\n".getBytes());
        output.write(proc.getStdoutText().getBytes());
        output.write("\n".getBytes());
        output.write(proc.getStderrText().getBytes());
        output.write("\n".getBytes());

        proc = null;
    }
}

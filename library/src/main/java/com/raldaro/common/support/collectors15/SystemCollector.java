/*
 * Base for per-OS data collectors. Subclasses supply a display name plus lists of commands and
 * files. The helpers here run each command as a child process or copy each file, writing a titled,
 * dash-underlined section to the caller's stream. Command output is buffered in memory and written
 * only after the process ends, so sections appear whole and in call order.
 */
package com.raldaro.common.support.collectors15;

import com.raldaro.common.io.StreamLogger;
import com.raldaro.common.launcher.runner.LauncherProcess;
import com.raldaro.common.launcher.runner.ProcessRunner;
import com.raldaro.common.support.BundleException;
import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;
import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Base class for OS specific info collectors.
 */
public abstract class SystemCollector
    implements DataCollector
{
    /**
     * Used in both the collector name and the suggested path. For example, "Linux" gives
     * "system/Linux-system-info.txt" on a system whose separator is /.
     */
    protected abstract String getOSName();

    public String getCollectorName()
    {
        return getOSName() + " specific system info";
    }

    public String getSuggestedLocation()
    {
        return "system" + File.separator + getOSName() + "-system-info.txt";
    }

    /**
     * Only BundleException is caught per command. runCommand wraps launch IOExceptions in one, so
     * those are skipped, while any other exception aborts the remaining commands.
     */
    protected void runCommands(String[][] cmds, Logger logger, OutputStream os)
        throws Exception
    {
        for (int i = 0; i < cmds.length; i++)
        {
            try
            {
                runCommand(cmds[i], logger, os);
            }
            catch (BundleException ioe)
            {
                logger.error("Could not run: " + cmds[i][0] + " skipping it", ioe);
            }
        }
    }

    /**
     * Catches any Exception per file, including write failures on os, logs it and goes on to the
     * next path.
     */
    protected void dumpFileContents(String[] files, Logger logger, OutputStream os)
        throws Exception
    {
        for (int i = 0; i < files.length; i++)
        {
            try
            {
                dumpFileContents(new File(files[i]), logger, os);
            }
            catch (Exception ioe)
            {
                logger.error("Could not dump contents of " + files[i], ioe);
            }
        }
    }

    /**
     * Writes the absolute path and a dashed line, then one of three things: a status note for a
     * missing or non-regular file, a note for an unreadable one, or the size followed by the raw
     * bytes and a newline.
     */
    protected void dumpFileContents(File file, Logger logger, OutputStream os)
        throws Exception
    {
        String title = "\n" + file.getAbsolutePath() + "\n" +
                       "----------------------------------------------------------------------\n";
        os.write(title.getBytes());
        if (!file.isFile())
        {
            os.write(" (does not exist or is not a file)\n".getBytes());
        } else
        {
            if (!file.canRead())
            {
                os.write(" (not readable)\n".getBytes());
            } else
            {
                // The size is read before copying, so a file that changes meanwhile, or a /proc
                // entry that reports 0, can show a size that differs from the bytes that follow.
                String size = "    [size]: " + file.length() + " bytes\n";
                os.write(size.getBytes());
                os.write("[contents]:\n".getBytes());
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(file);
                    CommonFileUtil.saveStream(fis,os);
                } finally
                {
                    if (fis != null)
                    {
                        try
                        {
                            // A close failure is only logged, so it cannot replace an exception
                            // already thrown by the copy.
                            fis.close();
                        }
                        catch(IOException ioe)
                        {
                            logger.error("Could not properly close stream from " + file, ioe);
                        }
                    }
                }
                os.write("\n".getBytes());
            }
        }
    }

    protected void runCommand(String[] cmd, Logger logger, OutputStream os)
        throws Exception
    {
        // Fixed at true, so the stderr reader below always runs and stderr gets its own section.
        final boolean multiplex = true;
        try
        {
            long start = System.currentTimeMillis();
            ProcessRunner.Builder builder = new ProcessRunner.Builder(cmd[0] + " process collector", cmd[0], Arrays.asList(cmd));
            builder.setIsMultiplexed(multiplex);
            LauncherProcess proc = builder.build();

            // Reader threads drain the output into memory while the process runs, which keeps the
            // child from stalling on a full pipe. Nothing is written to os until it exits.
            ByteArrayOutputStream bosStdout = new ByteArrayOutputStream(1024);
            StreamLogger procOut = new StreamLogger(cmd[0] + " process collector", bosStdout, proc.getStdout());
            ProcessRunner.runStreamReader(procOut);
            ByteArrayOutputStream bosStderr = null;
            StreamLogger procErr = null;
            if (multiplex)
            {
                bosStderr = new ByteArrayOutputStream();
                procErr = new StreamLogger(cmd[0] + " process collector", bosStderr, proc.getStderr());
                ProcessRunner.runStreamReader(procErr);
            }
            proc.waitFor();
            // Each reader gets up to 10 seconds after exit to finish. A reader still running is
            // reported as incomplete below, with whatever it had buffered.
            procOut.join(10 * 1000);
            if (procErr != null)
            {
                procErr.join(10 * 1000);
            }
            int exitCode = proc.getExitCode();
            // Duration covers launch, run time and the reader joins, in milliseconds.
            long duration = System.currentTimeMillis() - start;

            String name = StringUtil.coerceAndJoinArray(cmd, " ");
            os.write("\n".getBytes());
            os.write(name.getBytes());
            os.write("\n".getBytes());
            os.write("----------------------------------------------------------------------\n".getBytes());
            String text = "    [exit code]: " + exitCode + "\n";
            os.write(text.getBytes());
            text = "[duration (ms)]: " + duration + "\n";
            os.write(text.getBytes());
            os.write("\n".getBytes());
            // Within each section, stderr is written before stdout.
            if (bosStderr != null)
            {
                text = "[stderr";
                if (procErr != null && !procErr.isFinished())
                    text += " (incomplete)";
                text += "]:\n";
                os.write(text.getBytes());
                bosStderr.writeTo(os);
                os.write("\n".getBytes());
            }
            text = "[stdout";
            if (!procOut.isFinished())
                text += " (incomplete)";
            text += "]:\n";
            os.write(text.getBytes());
            bosStdout.writeTo(os);
            os.write("\n".getBytes());
        }
        catch (IOException ioe)
        {
            // Only IOException becomes a BundleException naming the program; any other exception
            // from waiting or joining propagates unchanged.
            throw new BundleException("Could not execute process: " + cmd[0], ioe);
        }
    }
}

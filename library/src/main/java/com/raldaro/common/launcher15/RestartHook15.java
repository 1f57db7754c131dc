package com.raldaro.common.launcher15;

import com.raldaro.common.io.StreamLogger;
import com.raldaro.common.launcher.RestartHook;
import com.raldaro.common.launcher.runner.IllegalProcessStateException;
import com.raldaro.common.launcher.runner.LauncherProcess;
import com.raldaro.common.launcher.runner.ProcessRunner;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 * A restarter that simply delegates to a helper process.
 */
public class RestartHook15
    extends RestartHook
{
    /**
     * Runs args[0] as the program, passing the whole array (args[0] included) as the command line.
     * Returns true only when the helper exits with 0; a failed launch, a failed wait or an
     * interrupt returns false.
     */
    @Override
    public boolean restart(String[] args)
    {
        // Run the restarter in a helper process, so we can log its output and wait for it
        LauncherProcess helper = null;
        // Placeholder only; waitFor always overwrites it before the exit check.
        int exit = -1;

        CAT.log("startingRestarter", new String[]{StringUtil.coerceAndJoinArray(args, " ")});

        try
        {
            // launch the restarter
            ProcessRunner.Builder builder = new ProcessRunner.Builder("Application Restarter", args[0], Arrays.asList(args));
            builder.setIsMultiplexed(false);
            helper = builder.build();

            // create a threaded helper to log the output stream
            StreamLogger out_logger = new StreamLogger("Application Restarter", helper.getStdout());
            // The stdout reader runs on its own thread, so the helper cannot stall on a full pipe
            // while this thread waits.
            ProcessRunner.runStreamReader(out_logger);
        }
        catch (IOException ioe)
        {
            CAT.log("couldNotWaitForRestarter", ioe);
            return false;
        }

        // wait for the restarter to finish
        try
        {
            exit = helper.waitFor();
        }
        catch (IllegalProcessStateException ex)
        {
            CAT.log("couldNotWaitForRestarter", ex);
            return false;
        }
        catch (InterruptedException ie)
        {
            CAT.log("couldNotWaitForRestarter", ie);
            return false;
        }

        // Any non-zero exit counts as a failed restart, even though the helper ran.
        if (exit != 0)
        {
            CAT.log("badExitCode", new Object[]{Integer.toString(exit)});
            return false;
        }

        CAT.log("restartedLaunched");
        return true;
    }

    private final static LogCategory CAT = LogCategory.getInstance(RestartHook15.class);
}

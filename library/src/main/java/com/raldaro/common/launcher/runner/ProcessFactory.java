package com.raldaro.common.launcher.runner;

import com.raldaro.common.log.LogCategory;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Used to create processes. This determines which implementation to utilize
 * capable of forking a process (the default is a native launcher process, but if not
 * applicable then this resorts to a Java implementation).
 *
 */
public class ProcessFactory
{
    /**
     * The category into which all log messages will be sent.
     */
    private static final LogCategory CAT = LogCategory.getInstance(ProcessFactory.class);

    /**
     * Creates a new instance of an unstarted process. Once created, this
     * must be started.
     *
     * @param   name the name of the process.
     * @param   exe the executable which should be forked/spawned.
     * @param   args the arguments to pass to the executable when spawned.
     * @param   env the environment variables for the spawned process.
     * @param   dir the directory in which the process will be started.
     * @return  returns a process that is ready to run.
     * @see #createProcess(String, String, List, List, File, boolean, boolean)
     */
    public LauncherProcess createProcess(String name, String exe, List<String> args, List<String> env, File dir)
    {
        // Defaults to no multiplexing and no automatic closing of input.
        return createProcess(name, exe, args, env, dir, false);
    }

    /**
     * Creates a new instance of an unstarted process. Once created, this
     * must be started.
     *
     * @param   name the name of the process.
     * @param   exe the executable which should be forked/spawned.
     * @param   args the arguments to pass to the executable when spawned.
     * @param   env the environment variables for the spawned process.
     * @param   dir the directory in which the process will be started.
     * @param   isMultiplex     if {@code true} multiplex output of process.
     * @return  returns a process that is ready to run.
     * @see #createProcess(String, String, List, List, File, boolean, boolean)
     */
    public LauncherProcess createProcess(String name, String exe, List<String> args, List<String> env, File dir, boolean isMultiplex)
    {
        return createProcess(name, exe, args, env, dir, isMultiplex, false);
    }

    /**
     * Creates a new instance of an unstarted process. Once created, this
     * must be started.
     *
     * @param   name    the name of the process.
     * @param   exe     the executable which should be forked/spawned.
     * @param   args    the arguments to pass to the executable when spawned.
     * @param   env     the environment variables for the spawned process.
     * @param   dir     the directory in which the process will be started.
     * @param   isMultiplex     if {@code true} multiplex output of process.
     * @param   autoCloseInput  if {@code true} then the input side of the process will be closed automatically.
     * @return  returns a process that is ready to run.
     */
    public LauncherProcess createProcess(String name, String exe, List<String> args, List<String> env, File dir, boolean isMultiplex, boolean autoCloseInput)
    {
        AbstractProcessImpl proc = null;
        // The unit-test property takes priority: no process is forked and the native launcher is
        // not consulted.
        if (isUnitTest())
        {
            proc = new ProcessNoExecImpl(name, exe, isMultiplex, autoCloseInput);
        }
        else
        {
            // The native launcher is used only when available and not disabled; otherwise the Java
            // implementation is chosen below.
            if (ProcessRunner.isAvailable() == true && ProcessRunner.isDisabled() == false)
            {
                try
                {
                    ProcessNativeImpl nativeProc = new ProcessNativeImpl(name, exe, isMultiplex, autoCloseInput);
                    // Communications are restricted to IPv4 whenever IPv6 is unavailable.
                    if (ProcessRunner.getInstance().isIPv6Available() == false)
                    {
                        CAT.debug("IPv6 is not available or has been disabled. " +
                                  "Restricting native launcher communications to IPv4");
                        nativeProc.setPreferIPv4(true);
                    }
                    else
                    {
                        CAT.debug("IPv6 appears to be available and working. " +
                                  "Native launcher communications will be done via IPv6 localhost socket.");
                        nativeProc.setPreferIPv4(false);
                    }
                    proc = nativeProc;
                }
                catch (IOException ioe)
                {
                    // A failure creating the native process is logged, not thrown; proc stays null
                    // and the Java implementation takes over.
                    CAT.log("noNativeProcess", ioe);
                }
            }
        }

        // Fall back to the Java implementation if no process was created above.
        if (proc == null)
        {
            proc = new ProcessJavaImpl(name, exe, isMultiplex, autoCloseInput);
        }

        // Applied after the choice so every implementation gets the same checks: null or empty
        // args throw NullPointerException here.
        proc.setArgs(args);
        // A null environment is left unset, and getEnv then returns an empty list.
        if (env != null)
        {
            proc.setEnv(env);
        }
        if (dir == null)
        {
            // A null directory becomes ".", resolved against the JVM's working directory.
            proc.setDir(new File("."));
        }
        else
        {
            proc.setDir(dir);
        }

        return proc;
    }

    /**
     * Checks to see if the current execution environment is a unit test. If it is then
     * the process should not be forked. This is indicated by setting the system property
     * "quest.common.process-runner.unit-test" to true (it's default is false).
     *
     * @return {@code true} if this is a unit test and {@code false} otherwise.
     */
    private boolean isUnitTest()
    {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; unset
        // means false.
        return Boolean.getBoolean("quest.common.process-runner.unit-test");
    }
}

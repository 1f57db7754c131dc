package com.raldaro.common.launcher.runner;

import java.io.File;
import java.util.List;

/**
 * Used to enable creation of Process instances.  This also 
 * provides a mechanism where, for testing purposes, a fake implementation
 * can be injected.
 */
public interface ProcessFactory
{
    /**
     * Creates a `Process' object from the information provided.
     * 
     * This method does not start an instance of the executable.
     * 
     * @param name          The logical name of the process.
     * @param exe           A fully qualified pathname for the executable.
     * @param args          The arguments for the process.  The first element in this array should be
     *                      presented by calling code in the same way that a process' entry point, `main`,
     *                      would see it.  This can be a relative path if they don't know the full name.
     * @param env           An array of strings of the format <name>=<value>.
     *                      This can be null.
     * @param cwd           The path to the current working directory.
     *                      This can be null.
     * 
     * @return  A non-null object.
     */
    public Process createProcess(String name, String exe, List args, List env, File cwd);
}

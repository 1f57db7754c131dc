package com.raldaro.common.launcher.runner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * This represents the "handle" to a process which has either completed or
 * which is running. 
 */
public interface Process
{
    /** 
     * Get the logical name of the process.
     * 
     * @return  A non-null object.
     */
    public String getName();
    
    /** 
     * Fetch the name of the executable that will be started.
     * 
     * @return  A non-null object. 
     */
    public String getExecutable();
    
    /** 
     * Fetch the directory that will be used as the working directory
     * for the process.
     * 
     * @return A non-null object.
     */
    public File getDir();
    
    /**
     * Fetch the arguments that will be used for the invocation.  The
     * returned List is unmodifiable.
     */
    public List getArgs();
    
    /**
     * Fetch the environment strings that will be used as 'envp' argument of
     * the execve(2) invocation.  The returned list is an unmodifiable list
     * of strings.
     */
    public List getEnv();

    /**
     * Waits for the process to exit
     *
     * @throws IllegalProcessStateException if executable wasn't started
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    public int waitFor()
           throws InterruptedException, IllegalProcessStateException;
    
    /**
     * Get the exit code of the process.  If the process has not stopped yet
     * then IllegalProcessStateException is thrown.
     * 
     * @throws IllegalProcessStateException if process has not stopped yet
     * 
     * @return The exit code of the process
     */
    public int getExitCode() throws IllegalProcessStateException;
    
    /**
     * Kills the executable
     */
    public void destroy();
    
    /**
     * Has the process been invoked yet?
     * 
     * @return  True/false as appropriate.
     */
    public boolean hasStarted();
    
    /**
     * Has the process completed?
     * 
     * @return  True/false as appropriate.
     */
    public boolean hasStopped();
    
    /**
     * An output stream where you can write data which will be fed to the process
     * on stdin.
     * 
     * @return  A non-null object.
     */
    public OutputStream getStdin() throws IOException;
    
    /**
     * An input stream that contains information read from the process' stderr
     * and stdout streams.
     * 
     * @return  A non-null object.
     */
    public InputStream getStdout() throws IOException;
}

/*
 * Runs a process through Runtime.exec and tracks its life with two one-way gates. execInternal
 * opens the start gate, and waitFor, hasStopped or destroy open the end gate. The state queries
 * and stream accessors check these gates first, so calls made before execInternal throw or return
 * early. An exit code is cached once it is seen, and output is exposed as one stream that merges
 * stdout and stderr.
 */
package com.raldaro.common.launcher.runner;

import com.raldaro.common.io.MergedInputStream;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.Gate;
import com.raldaro.common.util.SysInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Process implementation backed by java.lang.Process.
 *
 */
class ProcessJavaImpl extends AbstractProcessImpl implements Process
{
    private static final LogCategory CAT = LogCategory.getInstance(ProcessJavaImpl.class);

    private java.lang.Process mProcess;
    /**
     * Integer.MIN_VALUE marks that no exit code has been recorded; it stays so after destroy
     * unless waitFor or hasStopped had already read a value.
     */
    private int               mExitCode = Integer.MIN_VALUE;
    private final Gate        mProcessEndWaiter   = new Gate();
    private final Gate        mProcessStartWaiter = new Gate();
    private MergedInputStream mInputStream        = null;
    
    ProcessJavaImpl(String name, String exe)
    {
        super(name, exe);
    }
    
    /**
     * Waits for the process to exit.
     * 
     * @return  The exit code of the process.
     * 
     * @throws InterruptedException if the thread is interrupted while waiting for process to exit
     */
    public int waitFor()
    throws InterruptedException, IllegalProcessStateException
    {        
        // Once the end gate is open the cached code comes back without blocking, so repeated
        // waitFor calls are cheap.
        if (mProcessEndWaiter.isOpen()) {
            return mExitCode;
        } else if (!mProcessStartWaiter.isOpen()) {
            throw new IllegalProcessStateException("The " + getName() + " process has not yet been started");
        }
        
        // Blocks until the child exits; an interrupt here propagates as InterruptedException and
        // leaves the end gate closed.
        mExitCode = mProcess.waitFor();
        mProcessEndWaiter.open();
        
        CAT.debug("Process " + getName() + " has completed, exit code " + mExitCode);        
        return mExitCode;
     
    }
    
    public int getExitCode() throws IllegalProcessStateException
    {
        if (!mProcessStartWaiter.isOpen()) {
            throw new IllegalProcessStateException("The " + getName() + " process has not yet been started.");
        } else if (!hasStopped()) {
            throw new IllegalProcessStateException("The " + getName() + " process has not yet finished.");
        }
        
        return mExitCode;
    }

    /**
     * Before start or after the end this does nothing; otherwise the child is killed and the end
     * gate opened at once, without waiting for the exit.
     */
    public void destroy()
    {
        if (!mProcessStartWaiter.isOpen()) {
            return;
        } else if (mProcessEndWaiter.isOpen()) {
            return;
        }
        
        mProcess.destroy();
        mProcessEndWaiter.open();
    }
    
    public boolean hasStarted()
    {
        return mProcessStartWaiter.isOpen();
    }
    
    public boolean hasStopped()
    {
        // Polls without blocking: exitValue throws IllegalThreadStateException while the child
        // still runs, which is swallowed so the method just reports false.
        if (mProcessEndWaiter.isOpen()) {
            return true;
        } else {
            try {
                mExitCode = mProcess.exitValue();
                mProcessEndWaiter.open();
            }
            catch (IllegalThreadStateException itse) {
                CAT.ignoreException("Just checking to see if the process has stopped", itse);
            }   
        }
        
        return mProcessEndWaiter.isOpen();
    }
    
    public OutputStream getStdin() 
    throws IOException
    {
        // hasStopped may record the exit code as a side effect here, and stdin is refused once the
        // child has exited.
        if (hasStarted() && !hasStopped()) {
            return mProcess.getOutputStream();
        } else {
            throw new IOException("Cannot request process input stream before it has started or after it has ended.");
        }
    }
    
    public InputStream getStdout() throws IOException
    {
        if (hasStarted()) {
            // The merged stream is created once and cached, so every caller shares one reader of
            // stdout and stderr; unlike stdin it stays available after the process ends.
            if (mInputStream == null) {
                mInputStream = new MergedInputStream(mProcess.getInputStream(), 
                                                     mProcess.getErrorStream());
            }                
            return mInputStream;
        } else {
            throw new IOException("Cannot request process output stream before it has started.");
        }
    }
    
    //--------------------------------------------------------------------------
    //  Internal implementation
    //--------------------------------------------------------------------------
    
    void execInternal()
    throws IOException 
    {
        // Copies the arguments, then overwrites element zero with the executable; Math.max keeps
        // the array at least one long even for an empty list.
        String [] args = new String[Math.max(1, getArgs().size())];
        getArgs().toArray(args);
        args[0] = getExecutable();
        
        String [] env;
        // An empty environment list falls back to the array SysInfo builds from its environment
        // map.
        if (getEnv().size() > 0) {
            env = new String[getEnv().size()];
            getEnv().toArray(env);
        } else {
            env = SysInfo.getEnvironmentFromMap(SysInfo.getEnvironmentMap());
        }

        CAT.debug("Starting process " + getName() + " in " + getDir());
        // getExecutable takes the place of the first argument and names the program that is run.
        mProcess = Runtime.getRuntime().exec(args, env, getDir());
        // The start gate opens only after exec returns, so if exec throws IOException the process
        // remains unstarted.
        mProcessStartWaiter.open();
    }
}

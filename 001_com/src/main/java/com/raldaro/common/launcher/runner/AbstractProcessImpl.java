package com.raldaro.common.launcher.runner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Common code for the Process implementations in the various
 * implementing classes.
 *
 */
abstract class AbstractProcessImpl implements Process
{
    private final String      mName;
    private final String      mExecutable;
    private File              mDir;
    private List              mArgs;
    private List              mEnv;
    
    /**
     * Name and executable are checked here, so their getters never return null.
     */
    AbstractProcessImpl(String name, String exe)
    {
        if (name == null) { throw new NullPointerException("The provided process name cannot be null"); }
        mName = name;
        
        if (exe == null) { throw new NullPointerException("The provided executable cannot be null"); }
        mExecutable = exe;
    }
    
    /** 
     * Get the logical name of the process.
     * 
     * @return  A non-null object.
     */
    public String getName()
    {
        return mName;
    }
    
    /** 
     * Fetch the name of the executable that will be started.
     * 
     * @return  A non-null object. 
     */
    public String getExecutable()
    {
        return mExecutable;
    }
    
    /**
     * Sets the working directory for this process.
     * 
     * @param dir The working directory for this process.
     */
    void setDir(File dir)
    {
        // Stores the value as given, including null. ProcessFactoryImpl always passes a directory,
        // using "." when none is supplied.
        mDir = dir;
    }
    
    /** 
     * Fetch the directory that will be used as the working directory
     * 
     * @return A non-null object.
     */
    public File getDir()
    {
        return mDir;
    }
    
    /**
     * Set the arguments for this process.
     * 
     * @param args  A non-null List of the arguments
     */
    void setArgs(List args)
    {
        if (args == null) { throw new NullPointerException("The arguments for the process cannot be null"); }
        // An empty list is rejected as well, also with NullPointerException. The first element is
        // the program as main would see it.
        if (args.size() == 0) { throw new NullPointerException("The arguments for the process must have at least one element"); }
        // Copied so later changes to the caller's list do not affect this process.
        mArgs = new ArrayList(args);
    }
    
    /** 
     * Get the arguments for the process.
     * 
     * @return  A non-null object.
     */
    public List getArgs()
    {
        // setArgs must have been called first; with mArgs still null, unmodifiableList throws
        // NullPointerException.
        return Collections.unmodifiableList(mArgs);
    }
    
    /**
     * Set the environment strings.
     * 
     * @param env  A non-null List of strings.
     */
    void setEnv(List env)
    {
        // Copied. A null list throws here, so the factory calls this only when env is non-null.
        mEnv = new ArrayList(env);
    }
    
    /**
     * Fetch the environment strings that will be used as 'envp' argument of
     * the execve(2) invocation.  The returned list is an unmodifiable list
     * of strings.
     */
    public List getEnv()
    {
        if (mEnv != null) {
            return Collections.unmodifiableList(mEnv);
        } else {
            // An empty list means no explicit environment. ProcessJavaImpl then passes the current
            // environment.
            return Collections.EMPTY_LIST;
        }
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append("name=");
        buffer.append(mName);
        buffer.append(", exe=");
        buffer.append(mExecutable);
        buffer.append(", started=");
        // hasStopped is asked only after hasStarted. In ProcessJavaImpl it polls the child and may
        // record its exit code.
        if (hasStarted()) {
            buffer.append("true");
            buffer.append(", exited=");
            if (hasStopped()) {
                buffer.append("true");
            } else {
                buffer.append("false");
            }
        } else {
            buffer.append("false");
        }
        
        if (mArgs != null) {
            buffer.append(", args=(");
            for (Iterator it = mArgs.iterator(); it.hasNext();)
            {
                buffer.append(it.next());
                if (it.hasNext()) {
                    buffer.append(",");
                }
            }
            buffer.append(")");
        }
        
        if (mDir != null) {
            buffer.append(", dir=");
            buffer.append(mDir.getAbsolutePath());
        }
        
        buffer.append("]");
        return buffer.toString();
    }
}

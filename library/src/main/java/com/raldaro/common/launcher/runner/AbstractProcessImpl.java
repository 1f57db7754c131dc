package com.raldaro.common.launcher.runner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The purpose of this class is to provide a storage unit for a launcher
 * process's common attributes.
 *
 * The launcher implementations are solely responsible for implementing
 * the LauncherProcess interface. This is called by hendricks as it's
 * "thread" which has the primary responsibility of dealing with a
 * launcher process.
 *
 */
abstract class AbstractProcessImpl implements LauncherProcess
{
    /**
     * The name of the process.
     */
    private final String mName;

    /**
     * The executable to run when the process is forked.
     */
    private final String mExecutable;

    /**
     * The current working directory
     */
    private File mDir;

    /**
     * The arguments to pass to execute with the process
     */
    private List<String> mArgs;

    /**
     * The environment variables to be passed to the process. It is a list of
     * strings (the list contains name-value pairs; i.e. VAR=value)
     */
    private List<String> mEnv;

    /**
     * Flag indicating if StdErr/StdOut are multiplexed.
     */
    private final boolean mIsMultiplexed;

    /**
     * Flag indicating if the remote should close the input stream.
     */
    private final boolean mAutoCloseInput;

    /**
     * Creates a new process... it requires a name and executable at minimum.
     *
     * @param  name    the name of the process.
     * @param  exe     path to the executable.
     * @param  isMultiplexed  if true then separate stdout/stderr as well as consume stdin.
     * @param  autoCloseInput if true and isMultiplex is true, close input stream automatically
     * @throws NullPointerException if either of the above are null
     */
    AbstractProcessImpl(String name, String exe, boolean isMultiplexed, boolean autoCloseInput)
    {
        // Both checks run before the matching field is set, so a null name or executable never
        // yields a half-built process.
        if (name == null)
        {
            throw new NullPointerException("The provided process name cannot be null");
        }
        mName = name;

        if (exe == null)
        {
            throw new NullPointerException("The provided executable cannot be null");
        }
        mExecutable = exe;

        // Neither flag changes after construction; callers read them through isOutputMultiplexed
        // and isInputAutoClosed.
        mIsMultiplexed = isMultiplexed;
        mAutoCloseInput = autoCloseInput;
    }

    /**
     * Retrieves the name of the process.
     *
     * @return Returns the name.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Retrieves the path/filename of the executable.
     *
     * @return Returns the executable.
     */
    public String getExecutable()
    {
        return mExecutable;
    }

    /**
     * Sets the directory in which the process should be started.
     *
     * @param   dir the directory in which the process will run.
     * @see #getDir()
     */
    void setDir(File dir)
    {
        // No null check here: ProcessFactory replaces a null directory with "." before calling
        // this, and toString leaves a null one out.
        mDir = dir;
    }

    /**
     * Retrieves the directory which the process will run.
     *
     * @return  returns the directory of the process.
     * @see #setDir(File)
     */
    public File getDir()
    {
        return mDir;
    }

    /**
     * Sets the arguments that will be passed to the executable when forked.
     *
     * @param   args the arguments passed to the process.
     * @see #getArgs()
     */
    void setArgs(List<String> args)
    {
        if (args == null)
        {
            throw new NullPointerException("The arguments for the process cannot be null");
        }
        // An empty list is refused as well, with the same exception type as null, so at least one
        // argument is always stored.
        if (args.size() == 0)
        {
            throw new NullPointerException("The arguments for the process must have at least one element");
        }
        // Copied so later changes to the caller's list do not alter this process's arguments.
        mArgs = new ArrayList<String>(args);
    }

    /**
     * Retrieves the arguments that will be passed to the process.
     *
     * @return  returns a list of the arguments passed to the process. The
     *          list returned is unmodifiable. The methods for setting args are
     *          all package protected; therefore they should only be set in
     *          classes immediately under this package.
     * @see #setArgs(List)
     */
    public List<String> getArgs()
    {
        // Valid only after setArgs; while mArgs is still null, Collections.unmodifiableList throws
        // NullPointerException.
        return Collections.unmodifiableList(mArgs);
    }

    /**
     * Sets the environment variables that will be set for the executing process.
     * Each string in the list must be NAME-VALUE pairs separated by an equals sign.
     * i.e. "MY_HOME=/home/dir1"; "TEST_DIR=/tmp"
     *
     * @param   env  a list of the NAME/VALUE pairs of the environment variables for the spawned process.
     * @see #getEnv()
     */
    void setEnv(List<String> env)
    {
        // Copied like the arguments; a null list fails here, which is why ProcessFactory calls
        // this only for a non-null environment.
        mEnv = new ArrayList<String>(env);
    }

    /**
     * Retrieves the environment variables that will be passed to the process.
     *
     * @return  returns a list of the NAME/VALUE pairs of the environment variables
     *          for the spawned process. The list returned is unmodifiable. The
     *          methods for setting env are all package protected; therefore they
     *          should only be set in classes immediately under this package.
     * @see #setEnv(List)
     */
    public List<String> getEnv()
    {
        // Unlike getArgs, an unset environment gives an empty list rather than failing, so callers
        // need no null check.
        if (mEnv != null)
        {
            return Collections.unmodifiableList(mEnv);
        }
        else
        {
            return Collections.emptyList();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isOutputMultiplexed()
    {
        return mIsMultiplexed;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isInputAutoClosed()
    {
        return mAutoCloseInput;
    }

    /**
     * Starts the process. Implementations that fork the process themselves override this; the
     * others are started elsewhere or not at all.
     *
     * @throws IOException if the process could not be started.
     */
    void execInternal() throws IOException
    {
    }

    /**
     * Prints a string representation of this this process.
     *
     * @return  a string representation of this process
     */
    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("[");
        buffer.append("name=");
        buffer.append(mName);
        buffer.append(", exe=");
        buffer.append(mExecutable);
        buffer.append(", started=");
        // Exit state is reported only once the process has started; an unstarted process shows
        // just "started=false".
        if (hasStarted() == true)
        {
            buffer.append("true");
            buffer.append(", exited=");
            if (hasStopped())
            {
                buffer.append("true");
            }
            else
            {
                buffer.append("false");
            }
        }
        else
        {
            buffer.append("false");
        }
        // Arguments and directory are left out while unset, e.g. "[name=x, exe=y, started=false]".
        if (mArgs != null)
        {
            buffer.append(", args=(");
            Iterator<String> it = mArgs.iterator();
            while (it.hasNext())
            {
                buffer.append(it.next());
                if (it.hasNext())
                {
                    buffer.append(",");
                }
            }
            buffer.append(")");
        }
        if (mDir != null)
        {
            buffer.append(", dir=");
            buffer.append(mDir.getAbsolutePath());
        }
        buffer.append("]");

        return buffer.toString();
    }
}

/*
 * Tracks one child process handled through a process runner: its configuration, whether it has
 * started or exited, its exit code and a stream for writing its stdin. Three Gate objects hold
 * that state. started() opens the start gate, setExitCode opens the end gate, and a
 * QCN_RUNNER_STDIN_NAME message opens the stdin gate. incomingMessage turns runner messages into
 * these transitions, so waitFor, getStdin and waitForStart block until the matching message has
 * been handled. destroy asks ProcessRunner to stop the process only between start and exit.
 */
package com.raldaro.common.launcher.runner;

import com.raldaro.common.launcher.message.Message;
import com.raldaro.common.launcher.message.MessageConstants;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.Gate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Process
{
    private static final LogCategory CAT =
        LogCategory.getInstance(com.raldaro.common.launcher.runner.Process.class);
    
    /**
     * Required and never null; it appears in every error message and is the first line
     * ProcessMessage encodes.
     */
    private final String mName;
    private File mDir;
    private List mArgs; // [String]
    private List mEnv; // [String]
    private File mStdout;
    private File mStderr;
    /**
     * Set only when a QCN_RUNNER_STDIN_NAME message names a file that can be opened; otherwise it
     * stays null and getStdin throws.
     */
    private OutputStream mStdinStream = null;
    
    /**
     * Random per-instance identifier; ProcessMessage writes it as the second encoded line and
     * parses an ID from the same position in incoming messages.
     */
    private final UUID mHandle = UUID.randomUUID();
    
    /**
     * Integer.MIN_VALUE means no exit code yet, the same sentinel ProcessMessage uses for a
     * message without one.
     */
    private int mExitCode = Integer.MIN_VALUE;
    
    /**
     * Opened once by setExitCode; a second setExitCode call throws instead of overwriting the
     * code.
     */
    private final Gate mProcessEndWaiter = new Gate();
    private final Gate mProcessStartWaiter = new Gate();
    /**
     * Opened after every QCN_RUNNER_STDIN_NAME message is handled, whether or not the file opened,
     * so waiting getStdin callers wake either way.
     */
    private final Gate mStdinAvailableWaiter = new Gate();
    
    Process(final String name)
    {
        if (name == null)
        {
            throw new NullPointerException("The provided process name cannot " +
                                           "be null");
        }
        
        this.mName = name;
    }
    
    public String getName()
    {
        return this.mName;
    }
    
    void setDir(final File dir)
    {
        this.mDir = dir;
    }
    
    public File getDir()
    {
        return this.mDir;
    }
    
    /**
     * Copies the list, so later changes to the caller's list are not seen. An empty list is
     * rejected with NullPointerException, the same as null.
     */
    void setArgs(final List args)
    {
        if (args == null)
        {
            throw new NullPointerException("The arguments for the process " +
                                           "cannot be null");
        }
        
        if (args.size() == 0)
        {
            throw new NullPointerException("The arguments for the process " +
                                           "must have at least one element");
        }
        
        this.mArgs = new ArrayList(args);
    }
    
    public List getArgs()
    {
        return Collections.unmodifiableList(this.mArgs);
    }
    
    /**
     * Copied like the args. If this is never called, getEnv returns an empty list and
     * encodeMessage writes an environment count of 0.
     */
    void setEnv(final List env)
    {
        this.mEnv = new ArrayList(env);
    }
    
    public List getEnv()
    {
        if (this.mEnv != null)
        {
            return Collections.unmodifiableList(this.mEnv);
        }
        
        return Collections.EMPTY_LIST;
    }
    
    void setStdoutFile(final File stdout)
    {
        this.mStdout = stdout;
    }
    
    public File getStdoutFile()
    {
        return this.mStdout;
    }
    
    void setStderrFile(final File stderr)
    {
        this.mStderr = stderr;
    }
    
    public File getStderrFile()
    {
        return this.mStderr;
    }
    
    /**
     * Checks for exit before start, so a process whose exit is already recorded returns at once.
     * One not started throws, and one still running blocks on the end gate until setExitCode opens
     * it.
     */
    public int waitFor()  throws InterruptedException,
        IllegalProcessStateException
    {
        if (this.mProcessEndWaiter.isOpen())
        {
            return this.mExitCode;
        }
        else if (!this.mProcessStartWaiter.isOpen())
        {
            throw new IllegalProcessStateException("The " + this.mName +
                                                   " process has not yet been started");
        }
        
        this.mProcessEndWaiter.waitForOpen();
        
        return this.mExitCode;
    }
    
    /**
     * The exit code is stored and stdin closed before the end gate opens, so a thread woken in
     * waitFor reads the new code.
     */
    void setExitCode(final int code) throws IllegalProcessStateException
    {
        if (this.mProcessEndWaiter.isOpen())
        {
            throw new IllegalProcessStateException("Cannot set exit code " +
                                                   "for " + this.mName +
                                                   " as it has already exited");
        }
        
        this.mExitCode = code;
        
        // Close stdin stream because the process could be hanging on trying to
        // read data from it.
        CommonFileUtil.close(this.mStdinStream);
        
        // Let the waitFor() call (if any) stop waiting.
        this.mProcessEndWaiter.open();
    }
    
    /**
     * Non-blocking counterpart of waitFor: it throws rather than waiting when the process hasn't
     * started or hasn't exited.
     */
    public int getExitCode()  throws IllegalProcessStateException
    {
        if (!this.mProcessStartWaiter.isOpen())
        {
            throw new IllegalProcessStateException("The " + this.mName +
                                                   " process has not yet been started.");
        }
        
        if (!this.mProcessEndWaiter.isOpen())
        {
            throw new IllegalProcessStateException("The " + this.mName +
                                                   " process has not yet finished.");
        }
        
        return this.mExitCode;
    }
    
    /**
     * Does nothing before start or after exit; otherwise it asks the ProcessRunner singleton to
     * stop the process, logging and dropping any IOException.
     */
    public void destroy()
    {
        // Nothing to stop if the process was never started.
        if (!this.mProcessStartWaiter.isOpen())
        {
            return;
        }
        
        // Is the process already gone?
        if (this.mProcessEndWaiter.isOpen())
        {
            return;
        }
        
        try
        {
            ProcessRunner.getInstance().stopProcess(this);
        }
        catch (final IOException ioe)
        {
            CAT.ignoreException("Ignoring exception while desctroying " +
                                "process " + this.getName(), ioe);
        }
    }
    
    public boolean hasStarted()
    {
        return this.mProcessStartWaiter.isOpen();
    }
    
    public boolean hasStopped()
    {
        return this.mProcessEndWaiter.isOpen();
    }
    
    public boolean isStdinAvailable()
    {
        return this.mStdinAvailableWaiter.isOpen();
    }
    
    /**
     * Blocks until a QCN_RUNNER_STDIN_NAME message has been handled. The returned stream is the
     * same one setExitCode passes to CommonFileUtil.close when the process exits.
     */
    public OutputStream getStdin()  throws IOException
    {
        this.mStdinAvailableWaiter.waitForOpen();
        
        if (this.mStdinStream == null)
        {
            throw new IOException("STDIN stream for " + this.mName +
                                  " is not available");
        }
        
        return this.mStdinStream;
    }
    
    UUID getId()
    {
        return this.mHandle;
    }
    
    /**
     * Blocks until started() is called, either directly or by incomingMessage when an exit code
     * arrives.
     */
    void waitForStart()
    {
        this.mProcessStartWaiter.waitForOpen();
    }
    
    void started()
    {
        this.mProcessStartWaiter.open();
    }
    
    /**
     * Adds the exit code only after exit, and adds args and dir only when set. For example, "job"
     * running with args a and b gives [name=job, started=true, exited=false, args=(a,b)].
     */
    public String toString()
    {
        final StringBuffer buffer = new StringBuffer();
        
        buffer.append("[");
        buffer.append("name=");
        buffer.append(this.mName);
        buffer.append(", started=");
        if (this.mProcessStartWaiter.isOpen())
        {
            buffer.append("true");
            
            buffer.append(", exited=");
            if (this.mProcessEndWaiter.isOpen())
            {
                buffer.append("true");
                buffer.append(", exit code=");
                buffer.append(this.mExitCode);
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
        
        if (this.mArgs != null)
        {
            buffer.append(", args=(");
            
            for (final Iterator it = this.mArgs.iterator(); it.hasNext();)
            {
                buffer.append(it.next());
                
                if (it.hasNext())
                {
                    buffer.append(",");
                }
            }
            
            buffer.append(")");
        }
        
        if (this.mDir != null)
        {
            buffer.append(", dir=");
            buffer.append(this.mDir.getAbsolutePath());
        }
        
        buffer.append("]");
        
        return buffer.toString();
    }
    
    /**
     * Handles a message from the runner for this process. QCN_RUNNER_MSG and QCN_RUNNER_STDIN_NAME
     * are accepted and answered with QCN_OK_RESPONSE; any other command is logged and answered
     * with QCN_INVALID_MESSAGE.
     */
    Message incomingMessage(final ProcessMessage incoming)
    {
        Message res = null;
        
        if ((incoming.getCommand() == MessageConstants.QCN_RUNNER_MSG) ||
            (incoming.getCommand() == MessageConstants.QCN_RUNNER_STDIN_NAME))
        {
            // An exit code in either accepted type ends the process. started() is called first so
            // that getExitCode accepts the exit even if no start was reported. A repeated exit
            // report makes setExitCode throw, which is only logged.
            if (incoming.getExitCode() != Integer.MIN_VALUE)
            {
                CAT.log("processExitedWithMsg", new Object[] { incoming });
                
                started();
                
                try
                {
                    setExitCode(incoming.getExitCode());
                }
                catch (final IllegalProcessStateException e)
                {
                    CAT.log("unexpectedProcessExit", new Object[] { incoming },
                            e);
                }
            }
            
            // Message type check is already done, so we only have two types to
            // deal with.
            if (incoming.getCommand() == MessageConstants.QCN_RUNNER_STDIN_NAME)
            {
                // Open the file named in the message for writing and keep a
                // stream to it.
                final File stdinFile = new File(incoming.getMessage());
                
                CAT.debug("Setting stdin file for " + this.mName + " to " +
                          stdinFile.getAbsolutePath());
                
                // Any exception while opening, not only IOException, leaves mStdinStream null,
                // which getStdin then reports as an IOException.
                try
                {
                    this.mStdinStream = new FileOutputStream(stdinFile);
                }
                catch (final Exception e)
                {
                    CAT.log("couldNotOpenStdIn",
                            new Object[] { this.mName, stdinFile }, e);
                    
                    this.mStdinStream = null;
                }
                
                // The process has already ended, so setExitCode will not close this stream.
                if (this.mProcessEndWaiter.isOpen())
                {
                    CommonFileUtil.close(this.mStdinStream);
                }
                
                // Delete the stdin file.
                CommonFileUtil.deleteWithWarning(stdinFile);
                
                this.mStdinAvailableWaiter.open();
            }
            else if (incoming.getMessage() != null)
            {
                // A QCN_RUNNER_MSG with text is logged as process output; one with no text, such
                // as a bare exit report, is logged as unexpected.
                CAT.log("processMsg", new Object[] { incoming });
            }
            else
            {
                CAT.log("processUnexpectedMsg", new Object[] { incoming });
            }
            // Both accepted types get the same reply, including when the stdin file could not be
            // opened.
            res =
                new Message(MessageConstants.QCN_OK_RESPONSE,
                            "Message received and handled".getBytes());
        }
        else
        {
            CAT.log("invalidMsgFromRunner",
                    new Object[] { new Integer(incoming.getCommand()),
                                   incoming });
            res =
                new Message(MessageConstants.QCN_INVALID_MESSAGE,
                            "Unrecognized message type".getBytes());
        }
        
        return res;
    }
}

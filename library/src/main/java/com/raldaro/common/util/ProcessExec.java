package com.raldaro.common.util;

import com.raldaro.common.log.LogCategory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Class responsible for executing a process and waiting for it to terminate.
 */
public class ProcessExec implements Runnable
{
	private static final LogCategory CAT = LogCategory.getInstance(ProcessExec.class);

	private final String mProcessName;
	
	private final String[] mArgs;
	
	private final String[] mEnv;
	
	private final File mBasedir;
	
	private final Gate mTerminated;
	
	private final Gate mStarted;
	
	private final ByteArrayOutputStream mStdout;
	
	private final ByteArrayOutputStream mStderr;
	
	private final boolean mCollectOutput;
	
	private int mExitCode;
	
	private final boolean mBufferLines;
	
	private OutputStream mOutputStream;

	private String mLogSource;
	
	private final boolean mAutoCloseInput;
	
	public ProcessExec(String process_name,
					   String[] args,
					   boolean collect_output)
	{
		this(process_name, args, null, null, collect_output, true);
	}

	public ProcessExec(String process_name, 
					   String[] args,
					   boolean collect_output,
					   boolean buffer_lines)
	{
		this(process_name, args, null, null, collect_output, buffer_lines, false);
	}
	
	public ProcessExec(String process_name, 
					   String[] args,
					   boolean collect_output,
					   boolean buffer_lines,
					   boolean autoClose)
	{
		this(process_name, args, null, null, collect_output, buffer_lines, autoClose);
	}


	public ProcessExec(String process_name, 
			           String[] args,
					   File basedir,
					   boolean collect_output)
	{
		this(process_name, args, null, basedir, collect_output, true);
	}

	public ProcessExec(String process_name, 
			           String[] args,
					   File basedir,
					   boolean collect_output,
					   boolean buffer_lines)
	{
		this(process_name, args, basedir, collect_output, buffer_lines, false);
	}
	
	public ProcessExec(String process_name, 
			           String[] args,
					   File basedir,
					   boolean collect_output,
					   boolean buffer_lines,
					   boolean autoClose)
	{
		this(process_name, args, null, basedir, collect_output, buffer_lines, autoClose);
	}
	
	public ProcessExec(String process_name, 
			           String[] args,
				       String[] env,
					   File basedir,
					   boolean collect_output)
	{
		this(process_name, args, env, basedir, collect_output, true);
	}

	public ProcessExec(String process_name, 
			           String[] args,
				       String[] env,
					   File basedir,
					   boolean collect_output,
					   boolean buffer_lines)
	{
		this(process_name, args, env, basedir, collect_output, buffer_lines, false);
	}

	/**
	 * Copies args and env so later changes to the caller's arrays do not alter the command. args
	 * must be non-null. When collect_output is false, no buffers are created and each stream's
	 * output goes to the log instead.
	 */
	public ProcessExec(String process_name, 
			           String[] args,
				       String[] env,
					   File basedir,
					   boolean collect_output,
					   boolean buffer_lines,
					   boolean autoClose)
	{
		this.mTerminated = new Gate();
		this.mStarted = new Gate();
		
		// Stays -1 if the process cannot be started or the wait for it is interrupted.
		this.mExitCode = -1;
		
		this.mProcessName = process_name;
		this.mOutputStream = null;
		
		// defensive copies
		this.mArgs = new String[args.length];
		System.arraycopy(args, 0, this.mArgs, 0, args.length);
		
		if ( env == null ) {
			this.mEnv = null;
		} else {
			this.mEnv = new String[env.length];
			System.arraycopy(env, 0, this.mEnv, 0, env.length);
		}
		this.mBasedir = basedir;
			
		this.mCollectOutput = collect_output;
		this.mBufferLines = buffer_lines;

		// The getters return null when these buffers are null, and each Tracker forwards its
		// stream to the log.
		if ( collect_output ) {
			this.mStdout = new ByteArrayOutputStream();
			this.mStderr = new ByteArrayOutputStream();
		} else {
			this.mStdout = this.mStderr = null;
		}
		
		this.mLogSource = null;
		this.mAutoCloseInput = autoClose;
	}		

	public void setLogSource(String log_source)
	{
		this.mLogSource = log_source;
	}
	
	/**
	 * Exit code returned by the command line process.
	 * @return exit code
	 * @throws IllegalStateException if the process has not finished yet.  Use
	 * isFinished() or waitFor() to determine when the exit-code is available.	
	 */
	public int getExitCode()
	throws IllegalStateException
	{
		// The terminated gate also opens when exec fails, so -1 can be returned here.
		if ( !this.mTerminated.isOpen() ) {
			throw new IllegalStateException(this.mProcessName + " has not finished yet. "
					+ "The exit code is not available.");
		}
		return this.mExitCode;
	}
	
	/**
	 * Waits for the process to terminate, and returns the exit code of 
	 * the process.
	 * @return exit code of the process
	 * @throws IllegalStateException if the process has not been started
	 * @throws InterruptedException if the process is interrupted while waiting
	 * on termination
	 */
	public int waitFor()
	throws IllegalStateException, InterruptedException
	{
		return waitFor(0L);
	}
	
	/**
	 * Waits for the process to terminate for the specified number of milliseconds, 
	 * then throws an exception, and returns the exit code of the process.
	 * @param timeout_in_ms timeout in milliseconds, or 0 which indicates: wait forever
	 * @return exit code of the process
	 * @throws IllegalStateException if the process has not been started
	 * @throws InterruptedException if the process is interrupted while waiting
	 * on termination, or, if a timeout was specified, and that period was exceeded
	 * without process completion
	 */
	public int waitFor(long timeout_in_ms)
	throws IllegalStateException, InterruptedException
	{
		// mStarted opens even when exec fails, so after a failed start this returns -1 rather than
		// throwing.
		if ( !this.mStarted.isOpen() ) {
			throw new IllegalStateException(this.mProcessName + " has not been "
					+ "started yet.");
		}
		this.mTerminated.waitForOpen(timeout_in_ms);
		// An elapsed timeout is reported as InterruptedException, not a separate timeout type.
		if ( !this.mTerminated.isOpen() ) {
			throw new InterruptedException("Process did not exit after "
					+ timeout_in_ms + " milliseconds");
		}
		return this.mExitCode;
	}
	
	/**  
	 * Tests whether or not this process is finished.
	 * @return true if the process is finished, false otherwise.
	 */
	public boolean isFinished()
	{
		return this.mTerminated.isOpen();
	}

	/**  
	 * Tests whether or not this process has started.
	 * @return true if the process is started, false otherwise.
	 */
	public boolean isStarted()
	{
		return this.mStarted.isOpen();
	}
	
	public void waitForStart()
	throws InterruptedException
	{
		// Skips waiting once the process has already terminated.
		if ( !this.mTerminated.isOpen() ) {
			this.mStarted.waitForOpen();
		}
	}
	
	public OutputStream getOutputStream()
	{
		// Null before the process is created and again after it exits.
		return this.mOutputStream;
	}
	
	public InputStream getStdout()
	{
		// Each call takes a new snapshot of the bytes collected so far. This can be partial while
		// the reader threads are still running.
		if ( this.mCollectOutput )
			return new ByteArrayInputStream(this.mStdout.toByteArray());
		
		return null;
	}

	/**
	 * Obtain stdout as a string.
	 * 
	 * May return null if this.mCollectOutput is false.
	 */
	public String getStdoutText()
	{
		// Decoded with the platform default charset.
		if ( this.mCollectOutput )
			return this.mStdout.toString();
			
		return null;
	}
	
	public InputStream getStderr()
	{
		if ( this.mCollectOutput )
			return new ByteArrayInputStream(this.mStderr.toByteArray());
		
		return null;
	}

	/**
	 * Obtain stderr as a string.
	 * 
	 * May return null if this.mCollectOutput is false.
	 */
	public String getStderrText()
	{
		if ( this.mCollectOutput )
			return this.mStderr.toString();
			
		return null;
	}

	public String getArgsAsText()
	{
		// Joins args with single spaces and no quoting, so the result is for display only. For
		// example, {"ls", "-l", "/tmp"} gives "ls -l /tmp".
		StringBuffer result = new StringBuffer(128);
		for ( int i = 0; i < mArgs.length; i++ ) {
			result.append(mArgs[i]);
			if ( i < mArgs.length - 1 ) {
				result.append(" ");
			}
		}
		return result.toString();
	}
	
	/**
	 * Blocks until the process exits and both output streams reach end of stream. Run this on its
	 * own thread and use the gates to wait on it.
	 */
	public void run()
	{
		long start = System.currentTimeMillis();
		
		final String args = getArgsAsText();
		CAT.debug("Starting process " + getArgsAsText());
		
    	Process p = null;
    	Thread stdout_thread = null;
    	Thread stderr_thread = null;
		try {
			if ( this.mEnv != null || mBasedir != null ) {
				p = Runtime.getRuntime().exec(this.mArgs, this.mEnv, mBasedir);
			}
			else if ( this.mEnv != null ) {
				p = Runtime.getRuntime().exec(this.mArgs, this.mEnv);
			} else {
				p = Runtime.getRuntime().exec(this.mArgs);
			}
		} catch (IOException ioe) {
			CAT.log("couldNotExecute", new String[] { this.mProcessName, args },
					ioe, mLogSource);
			// This runs before the finally block opens mStarted. Anyone released by mStarted
			// therefore already sees the process as finished, with exit code -1.
			this.mTerminated.open();
			return;
		} finally {
			// Opened on both success and failure, so waitForStart() and waitFor() never wait on a
			// process that could not be created.
			this.mStarted.open();
		}
		this.mOutputStream = p.getOutputStream();

		// Stdout and stderr are drained on separate threads. The child can block once an OS pipe
		// buffer fills if either stream goes unread.
		Tracker stdout = new Tracker(this.mProcessName,
									 this.mStdout,
									 p.getInputStream(),
									 this.mBufferLines);
		stdout.setLogSource(this.mLogSource);
		stdout_thread = ThreadUtil.createMainThread(stdout, this.mProcessName + " STDOUT");
		stdout_thread.start();

		Tracker stderr = new Tracker(this.mProcessName,
									 this.mStderr,
									 p.getErrorStream(),
									 this.mBufferLines);
		stderr.setLogSource(this.mLogSource);
		stderr.setIsStderr(true);
		stderr_thread = ThreadUtil.createMainThread(stderr, this.mProcessName + " STDERR");
		stderr_thread.start();
		
		// Closing the child's stdin sends end of input to commands that read until EOF.
		if ( this.mAutoCloseInput ) {
			try {
				CAT.debug("Auto-closing input for " + mProcessName + "( " + args + " )");
				this.mOutputStream.close();
			} catch (IOException ioe) {
				CAT.log("couldNotAutoCloseInput", 
						new String[] { this.mProcessName, args }, 
						ioe, 
						mLogSource);
			}
		}
		
		// mExitCode is assigned before mTerminated opens, so waiters read the real code.
		try {
			p.waitFor();			
			this.mExitCode = p.exitValue();
		} catch (InterruptedException ie) {
			// if this happens, then there may still be a thread out there
			CAT.log("couldNotWaitForProcess", new String[] { this.mProcessName, args }, 
					ie, mLogSource);
		} finally {
		    // Closes and clears the stream so callers stop writing to a process that has exited.
		    try {
		        this.mOutputStream.close();
		    } catch (IOException ioe) {
		        CAT.ignoreException("Non-fatal error closing process input for "
		                + mProcessName, ioe, mLogSource);
		    }
		    this.mOutputStream = null;
		}
		
		// Ensure STDOUT & STDERR pipes get drained before Process handle is closed
        try {
            // mTerminated opens after these joins, so output read right after waitFor() is whole.
            stdout_thread.join();
            stderr_thread.join();
        }
        catch (InterruptedException ie) {
            CAT.log("couldNotWaitForOutput", 
            		new String[] { this.mProcessName, args }, ie, mLogSource);
        }
        finally {
        	// Closes only the process's output streams. The collecting buffers stay readable.
        	stdout.close();
        	stderr.close();
        	this.mTerminated.open();
        }

        long stop = System.currentTimeMillis();

        // Logs the wall-clock run time in milliseconds and the exit code.
        CAT.log("processRuntime",
                new String[] { this.mProcessName,
                               "" + (stop - start),
                               "" + this.mExitCode },
                mLogSource);

		stdout = null;
		stderr = null;
	}
	
	/**
	 * Copies one process stream either into a byte buffer or, when that buffer is null, into the
	 * log.
	 */
	private static final class Tracker implements Runnable
	{
		private final String mProcessName;
		
		private final OutputStream mOutput;
		
		private final InputStream mInput;
		
		private final boolean mBufferLines;
		
		private final StringBuffer mLineBuffer;
		
		private boolean mIsStderr = false;
		
		private String mLogSource;
		
		private Tracker(String process_name,
						OutputStream output,
						InputStream input,
						boolean buffer_lines)
		{
			this.mProcessName = process_name;
			this.mOutput = output;
			this.mInput = input;
			this.mBufferLines = buffer_lines;
			if ( this.mBufferLines ) {
				this.mLineBuffer = new StringBuffer(256);
			} else {
				this.mLineBuffer = null;
			}
			this.mLogSource = null;
		}
		
		/**
		 * Indicate whether this object is collecting stdout or stderr.
		 * Default is 'false' (stdout).  So if passed in argument is true,
		 * this object is reading from stderr.
		 * @param is_stderr
		 */
		public void setIsStderr(boolean is_stderr)
		{
			this.mIsStderr = is_stderr;
		}
		
		public void setLogSource(String log_source)
		{
			this.mLogSource = log_source;
		}
		
		public void run()
		{
			byte[] buffer = new byte[1024];
			int n;
			
			try {
				if ( this.mBufferLines ) {
					// The reader keeps the bytes of a character split between two reads until
					// the rest arrive.
					Reader reader = new InputStreamReader(mInput, "UTF-8");
					char[] chars = new char[1024];
					while ( (n=reader.read(chars)) != -1 ) {
						bufferLines(chars, n);
					}
					// At end of stream, text with no line terminator is still written out.
					if ( mLineBuffer.length() > 0 ) {
						writeBuffer();
					}
				} else {
					// write things out one chunk at a time, whenever it comes in
					// no regard to UTF-8 char boundaries
					while ( (n=mInput.read(buffer)) != -1 ) {
						writeUnmodifiedOutput(buffer, n);
					}
				}
			} catch (IOException ioe) {
				// A read error ends the copy. Output collected up to that point is kept.
				CAT.log("couldNotCollectOutput", ioe, mLogSource);
			} 
		}

		private void logOutput(String log_entry)
		{
			if ( this.mIsStderr ) {
				CAT.log("processStderr", new String[] { mProcessName,  log_entry },
						mLogSource);
			} else {
				CAT.log("processStdout", new String[] { mProcessName,  log_entry },
						mLogSource);			
			}	
		}
		
		/**
		 * Do not perform any modifications on the buffer passed in.
		 * 
		 * Warning: This can result in UTF 8 characters being broken up!
		 */
		private void writeUnmodifiedOutput(byte[] buffer, int buffer_size)
		throws IOException
		{
			if ( this.mOutput == null ) {
				// forward the output into the log
				logOutput(new String(buffer, 0, buffer_size));
			} else {
				mOutput.write(buffer, 0, buffer_size);
			}
		}
		
		/**
		 * Closes only the process stream. mOutput belongs to the enclosing ProcessExec.
		 */
		private void close()
		{
			try {
				mInput.close();
			} catch (IOException ioe) {
				CAT.ignoreException("Non-fatal error closing process output for "
						+ mProcessName, ioe, mLogSource);
			}
		}

	    /**
	     * CR, LF, the Unicode line and paragraph separators, and NEL.
	     */
	    private static final char[] EOL_CHARS = new char[] {
	    										'\r', '\n', '\u2028', '\u2029', 
	    										'\u0085'
	    									};
		private void bufferLines(char[] buffer, int buffer_size)
		{
			int end;
			mLineBuffer.append(buffer, 0, buffer_size);
			// write out each line that ends in an end-of-line character
			for ( end = getEolIndex();
				  end != -1;
				  end = getEolIndex() )
			{
				writeBuffer(end);
			}
		}
		
	    /**
	     * Returns the index of the last character of the first line terminator, or -1. CR LF
	     * counts as one terminator ending at the LF. The loop stops before the final two
	     * characters, so a terminator there waits for more input or the end-of-stream flush. For
	     * example, "ab\ncd" gives 2, while "ab\n" gives -1.
	     */
	    private int getEolIndex()
		{
	    	int length = mLineBuffer.length();
	    	if ( length < 2 )
	    		return -1;
	    	for ( int i = 0; i < length - 2; i++ )
	    	{
	    		if (    mLineBuffer.charAt(i) == '\r' 
	    			 && mLineBuffer.charAt(i+1) == '\n' ) {
    				return i+1;
	    		} else if ( isEol(mLineBuffer.charAt(i)) ) {
	    			return i;
	    		}
	    	}
	    	return -1;
		}
	    
	    private boolean isEol(char c)
	    {
	    	for ( int i = 0; i < EOL_CHARS.length; i++ ) {
	    		if ( c == EOL_CHARS[i] )
	    			return true;
	    	}
	    	return false;
	    }
	    
	    protected void writeBuffer()
	    {
	    	writeBuffer(-1);
	    }
	    
		/**
		 * Removes characters 0 through end inclusive and emits them, terminator included. -1 means
		 * the whole buffer. For example, "ab\ncd" with end 2 writes "ab\n" and leaves "cd".
		 */
		protected void writeBuffer(int end)
		{
			String result;
			if ( mLineBuffer.length() == 0 )
				return;
			
			if ( end == -1 ) {
				end = mLineBuffer.length() - 1;
			}
			result = mLineBuffer.substring(0, end+1);
			// delete the buffer up until the end of the string
			mLineBuffer.delete(0, end+1);
			
			if ( this.mOutput == null ) {
				// forward the output into the log
				logOutput(result);
			} else {
				// Stdout and stderr write to different buffers. The lock keeps each line whole.
				synchronized (mOutput) {
					try {
						// Encoded with the platform default charset.
						mOutput.write(result.getBytes());
					} catch (IOException ioe) {
						CAT.log("couldNotWriteOutput", ioe, mLogSource);
					}
				}
			}
		}
	}
}

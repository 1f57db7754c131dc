package com.raldaro.common.launcher.runner;

import com.raldaro.common.io.MergedInputStream;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.Gate;
import com.raldaro.common.util.SysInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Simple wrapper around the {@link java.lang.Process Process} object.
 * 
 * @see ProcessNativeImpl
 * 
 */
class ProcessJavaImpl extends AbstractProcessImpl implements LauncherProcess {
	/** static category instance to provide a logging destination */
	private static final LogCategory CAT = LogCategory
	        .getInstance(ProcessJavaImpl.class);

	/** the underlying operating system process */
	private Process mProcess;

	/** the process exit code, cached once known */
	private int mExitCode;

	/** flag used to determine when the process has exited */
	private final Gate mProcessEndWaiter;

	/** flag used to determine when the process has started */
	private final Gate mProcessStartWaiter;

	/** multiplexed version of the stdout & stderr input streams */
	private MergedInputStream mMergedStream;

	/** stdout input stream */
	private InputStream mStdout;

	/** stderr input stream */
	private InputStream mStderr;

	/**
	 * Constructor - creates a new instance
	 * 
	 * @param name
	 *            the name associated with the process
	 * @param exe
	 *            the fully qualified path to the executable file
	 * @param isMultiplexed
	 *            true if the STDERR and STDOUT streams will be multiplexed, or
	 *            false if they are to remain independent
	 * @param autoCloseInput
	 *            if true, the STDIN stream will be closed automatically. This
	 *            is a convenience feature - if you need more control, set this
	 *            to false and use the {@link #getStdin()} to get the associated
	 *            stream object.
	 */
	ProcessJavaImpl(final String name, final String exe,
	        final boolean isMultiplexed, final boolean autoCloseInput) {
		super(name, exe, isMultiplexed, autoCloseInput);

		// Integer.MIN_VALUE marks an exit code not yet read; getExitCode only returns it once
		// hasStopped() is true.
		mExitCode = Integer.MIN_VALUE;
		mProcessEndWaiter = new Gate();
		mProcessStartWaiter = new Gate();
		mMergedStream = null;
		mStdout = null;
		mStderr = null;
	}

	@Override
	public int waitFor() throws InterruptedException,
	        IllegalProcessStateException {
		if (hasStopped()) {
			return mExitCode;
		} else if (!hasStarted()) {
			throw new IllegalProcessStateException("The " + getName()
			        + " process has not yet been started");
		}
		// Blocks the calling thread until the process ends; opening the end gate afterwards lets
		// later hasStopped() calls return without polling exitValue().
		mExitCode = mProcess.waitFor();
		mProcessEndWaiter.open();
		CAT.debug("Process " + getName() + " has completed, exit code "
		        + mExitCode);
		return mExitCode;
	}

	@Override
	public int waitFor(final long timeout, final TimeUnit unit)
	        throws InterruptedException, IllegalProcessStateException,
	        TimeoutException {
		if (hasStopped()) {
			return mExitCode;
		} else if (!hasStarted()) {
			throw new IllegalProcessStateException("The " + getName()
			        + " process has not yet been started");
		}
		// The wait runs inside a FutureTask so the caller can give up after the timeout; the timed
		// get only yields a result once some other thread runs the task.
		final FutureTask<Integer> result = new FutureTask<Integer>(
		        new Callable<Integer>() {
			        @Override
					public Integer call() throws Exception {
				        mExitCode = mProcess.waitFor();
				        mProcessEndWaiter.open();
				        CAT.debug("Process " + getName()
				                + " has completed, exit code "
				                + mExitCode);
				        return mExitCode;
			        }
		        });
		ProcessRunner.runStreamReader(result);
		try {
			// On timeout the TimeoutException propagates and the task is not cancelled, so it may
			// still record the exit code and open the end gate later.
			return result.get(timeout, unit).intValue();
		} catch (final ExecutionException e) {
			// An interrupt is unwrapped so callers see the same exception type as the untimed
			// waitFor; any other cause is wrapped.
			if (e.getCause() instanceof InterruptedException) {
				throw (InterruptedException) e.getCause();
			}
			throw new IllegalProcessStateException(
			        "Obtaining the exit code genertated an expected exception",
			        e);
		}
	}

	@Override
	public int getExitCode() throws IllegalProcessStateException {
		if (!hasStarted()) {
			throw new IllegalProcessStateException("The " + getName()
			        + " process has not yet been started.");
		} else if (!hasStopped()) {
			throw new IllegalProcessStateException("The " + getName()
			        + " process has not yet finished.");
		}
		return mExitCode;
	}

	@Override
	public void destroy() {
		if (!hasStarted()) {
			return;
		} else if (hasStopped()) {
			return; // we've already exited
		}

		// The end gate stays shut; waitFor and hasStopped open it once the process has ended.
		mProcess.destroy();
	}

	@Override
	public boolean hasStarted() {
		return mProcessStartWaiter.isOpen();
	}

	@Override
	public boolean hasStopped() {
		if (mProcessEndWaiter.isOpen()) {
			return true;
		}
		if (!hasStarted()) {
			return false;
		}

		// exitValue() throws IllegalThreadStateException while the process still runs, so this is
		// a non-blocking poll and the exception only means still running.
		try {
			mExitCode = mProcess.exitValue();
			mProcessEndWaiter.open();
		} catch (final IllegalThreadStateException e) {
			CAT.ignoreException("Just checking to see if the process has stopped", e);
		}
		return mProcessEndWaiter.isOpen();
	}

	@Override
	public OutputStream getStdin() throws IOException {
		if (!hasStarted()) {
			throw new IOException(
			        "Cannot request process input stream before it has started.");
		}
		return mProcess.getOutputStream();
	}

	@Override
	public InputStream getStdout() throws IOException {
		if (!hasStarted()) {
			throw new IOException(
			        "Cannot request process output stream before it has started.");
		}
		// Streams are fetched once and cached, so repeated calls return the same object and only
		// one MergedInputStream is built.
		InputStream stream = null;
		if (isOutputMultiplexed()) {
			if (mStdout == null) {
				mStdout = mProcess.getInputStream();
			}
			stream = mStdout;
		} else {
			if (mStdout == null) {
				mStdout = mProcess.getInputStream();
			}
			if (mStderr == null) {
				mStderr = mProcess.getErrorStream();
			}
			if (mMergedStream == null) {
				mMergedStream = new MergedInputStream(mStdout, mStderr);
			}
			stream = mMergedStream;
		}
		return stream;
	}

	@Override
	public InputStream getStderr() throws IOException {
		if (!hasStarted()) {
			throw new IOException(
			        "Cannot request process output stream before it has started.");
		} else if (!isOutputMultiplexed()) {
			throw new IOException(
			        "Cannot access STDERR independently when the output is not multiplexed");
		}
		if (mStderr == null) {
			mStderr = mProcess.getErrorStream();
		}
		return mStderr;
	}

	/**
	 * Starts the external command. This method depends on the operating system
	 * to provide a <CODE>java.lang.Process</CODE> object.
	 * 
	 * @exception java.io.IOException
	 *                this exception is thrown when the process could not be
	 *                started.
	 */
	@Override
	void execInternal() throws IOException {
		final String[] args = new String[getArgs().size()];
		getArgs().toArray(args);
		// The executable takes the place of the first argument and names the program that is run.
		args[0] = getExecutable();
		final String[] env;
		// An empty environment list means the environment from SysInfo is passed.
		if (getEnv().size() > 0) {
			env = new String[getEnv().size()];
			getEnv().toArray(env);
		} else {
			env = SysInfo.getEnvironmentFromMap(SysInfo.getEnvironmentMap());
		}

		CAT.debug("Starting process " + getName() + " in " + getDir());
		mProcess = Runtime.getRuntime().exec(args, env, getDir());
		if (isInputAutoClosed()) {
			// Closing stdin right after exec gives the child end-of-input at once.
			mProcess.getOutputStream().close();
		}
		// Opened last, so hasStarted() stays false if exec throws, and mProcess is always set once
		// it is true.
		mProcessStartWaiter.open();
	}

}

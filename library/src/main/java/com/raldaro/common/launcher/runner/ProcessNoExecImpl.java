package com.raldaro.common.launcher.runner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Dummy impl that executes nothing and always reports an exit code of 0.
 *
 */
class ProcessNoExecImpl extends AbstractProcessImpl implements LauncherProcess {
	/** default empty byte array */
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/** STDOUT input stream object */
	private final ByteArrayInputStream mStdOut;

	/** STDERR input stream object */
	private final ByteArrayInputStream mStdErr;

	/** STDIN output stream object */
	private final ByteArrayOutputStream mStdIn;

	/** state variable indicating if this process has stopped */
	private boolean mStopped;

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
	ProcessNoExecImpl(final String name, final String exe,
	        final boolean isMultiplexed, final boolean autoCloseInput) {
		super(name, exe, isMultiplexed, autoCloseInput);

		// Empty streams, so every read reports end of stream at once.
		mStdOut = new ByteArrayInputStream(EMPTY_BYTE_ARRAY);
		mStdErr = new ByteArrayInputStream(EMPTY_BYTE_ARRAY);
		// Writes to stdin are kept in memory and never read; isInputAutoClosed() has no effect
		// here.
		mStdIn = new ByteArrayOutputStream(0);

		mStopped = false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#waitFor()
	 */
	@Override
	public int waitFor() throws InterruptedException,
	        IllegalProcessStateException {
		// The process only counts as stopped after waitFor, getExitCode or destroy is called,
		// although hasStarted() is always true.
		mStopped = true;
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#
	 * waitFor(long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public int waitFor(final long timeout, final TimeUnit unit)
	        throws InterruptedException, IllegalProcessStateException,
	        TimeoutException {
		// The timeout is ignored; this never blocks or throws TimeoutException.
		mStopped = true;
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#getExitCode()
	 */
	@Override
	public int getExitCode() throws IllegalProcessStateException {
		// Reading the exit code also marks the process stopped, so hasStopped() turns true as a
		// side effect.
		mStopped = true;
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#destroy()
	 */
	@Override
	public void destroy() {
		// there is no process to destroy, we just note that it has stopped
		mStopped = true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#hasStarted()
	 */
	@Override
	public boolean hasStarted() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#hasStopped()
	 */
	@Override
	public boolean hasStopped() {
		return mStopped;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#getStdin()
	 */
	@Override
	public OutputStream getStdin() throws IOException {
		return mStdIn;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#getStdout()
	 */
	@Override
	public InputStream getStdout() throws IOException {
		return mStdOut;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#getStderr()
	 */
	@Override
	public InputStream getStderr() throws IOException {
		// As in the other implementations, stderr is only separately readable when output is
		// multiplexed.
		if (!isOutputMultiplexed()) {
			throw new IOException(
			        "Cannot access STDERR independently when the output is not multiplexed");
		}
		return mStdErr;
	}
}

package com.raldaro.common.launcher.runner;

import com.raldaro.common.launcher.message.Message;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.Gate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Represents a process launched by an external process runner.
 * 
 */
public class ProcessNativeImpl extends AbstractProcessImpl implements
        LauncherProcess {
	/** the category used for log messages */
	private static final LogCategory CAT = LogCategory
	        .getInstance(ProcessNativeImpl.class);

	/** the stdout input stream */
	private InputStream mStdout;

	/** the stderr input stream */
	private InputStream mStderr;

	/** the stdin output stream */
	private OutputStream mStdin;

	/** the stream de-multiplexer engine */
	private InputMultiplexer mMultiplexer;

	/** the unique identifier for this process */
	private final UUID mHandle;

	/** the exit code or Integer.MIN_VALUE if it is not known */
	private int mExitCode;

	/** flag used to determine when the process has exited */
	private final Gate mProcessEndWaiter;

	/** flag used to determine when the process has started */
	private final Gate mProcessStartWaiter;
	
	/** if true, IPv4 network connectivity will be preferred, otherwise IPv6 will be used */
	private boolean mPreferIPv4;
	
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
	ProcessNativeImpl(final String name, final String exe,
	        final boolean isMultiplexed, final boolean autoCloseInput)  throws IOException{
		super(name, exe, isMultiplexed, autoCloseInput);

		mPreferIPv4 = false;
		mHandle = UUID.randomUUID();
		// Integer.MIN_VALUE means no exit code yet; incomingMessage uses the same value to mean a
		// message carries none, so an exit code equal to it is never recorded.
		mExitCode = Integer.MIN_VALUE;
		mProcessEndWaiter = new Gate();
		mProcessStartWaiter = new Gate();
	}

	/* (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#waitFor()
	 */
	@Override
	public int waitFor() throws InterruptedException,
	        IllegalProcessStateException {
		if (hasStopped()) {
			return mExitCode;
		} else if (!hasStarted()) {
			throw new IllegalProcessStateException("The " + getName()
			        + " process has not yet been started");
		}
		// The end gate opens only through setExitCode, when the remote runner reports an exit;
		// destroy() does not open it.
		mProcessEndWaiter.waitForOpen();
		return mExitCode;
	}

	/* (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#waitFor(long, java.util.concurrent.TimeUnit)
	 */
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
		// TimeUnit.toMillis truncates, e.g. 1500 microseconds become 1 millisecond, and saturates
		// at Long.MAX_VALUE for very large values.
		mProcessEndWaiter.waitForOpen(unit.toMillis(timeout));
		// The timeout is detected by rechecking the gate after the timed wait.
		if (hasStopped()) {
			return mExitCode;
		}
		throw new TimeoutException(
		        "Waiting period expired before the process finished");
	}

	/**
	 * Directly sets the exit code of this process. This should be set if the
	 * exit code is obtained by another process (e.g. a process runner that is
	 * externally launched).
	 * 
	 * @param code
	 *            the exit code
	 * @throws IllegalProcessStateException
	 *             thrown if the exit code has already been set or obtained.
	 */
	void setExitCode(final int code) throws IllegalProcessStateException {
		// A second exit report is rejected here; incomingMessage logs that and still acknowledges
		// the message.
		if (hasStopped()) {
			throw new IllegalProcessStateException(
			        "Cannot set exit code for " + getName()
			                + " as it has already exited");
		}
		// Waits up to 10 seconds for the start gate, which setURI opens once the connection
		// streams exist, before the exit is recorded.
		waitForStart(10000);
		mExitCode = code;
		mProcessEndWaiter.open();
	}

	/* (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#getExitCode()
	 */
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

	/* (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#destroy()
	 */
	@Override
	public void destroy() {
		if (!hasStarted()) {
			return;
		} else if (hasStopped()) {
			return; // we've already exited
		}

		// need to send a message to the remote process runner to stop this
		// process
		try {
			// This only asks the remote runner to stop the process; hasStopped() stays false until
			// the runner reports the exit code. A failed request is logged and swallowed, so
			// destroy never throws.
			ProcessRunner.getInstance().stopProcess(this);
		} catch (final IOException ioe) {
			CAT.ignoreException("Ignoring exception while destroying process " + getName(), ioe);
		}
	}

	/* (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#hasStarted()
	 */
	@Override
	public boolean hasStarted() {
		return mProcessStartWaiter.isOpen();
	}

	/* (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#hasStopped()
	 */
	@Override
	public boolean hasStopped() {
		return mProcessEndWaiter.isOpen();
	}

	/* (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#getStdin()
	 */
	@Override
	public OutputStream getStdin() throws IOException {
		// Waits up to 60 seconds for setURI; if the connection was never set up the stream is
		// still null and the call fails with IOException.
		mProcessStartWaiter.waitForOpen(60000);
		if (mStdin == null) {
			throw new IOException("STDIN stream for " + getName()
			        + " is not available");
		}
		return mStdin;
	}

	/* (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#getStdout()
	 */
	@Override
	public InputStream getStdout() throws IOException {
		mProcessStartWaiter.waitForOpen(60000);
		if (mStdout == null) {
			throw new IOException("STDOUT stream for " + getName()
			        + " is not available");
		}
		return mStdout;
	}

	/* (non-Javadoc)
	 * @see com.raldaro.common.launcher.runner.LauncherProcess#getStderr()
	 */
	@Override
	public InputStream getStderr() throws IOException {
		// Checked before the wait so that a request in the non-multiplexed mode fails at once
		// instead of after up to 60 seconds.
		if (!isOutputMultiplexed()) {
			throw new IOException("STDERR stream not available for "
			        + getName()
			        + " as the output is not multiplexed.");
		}
		mProcessStartWaiter.waitForOpen(60000);
		if (mStderr == null) {
			throw new IOException("STDERR stream for " + getName()
			        + " is not available");
		}
		return mStderr;
	}

	/**
	 * Returns the unique ID for this process.
	 * 
	 * @return the ID of this process
	 */
	UUID getId() {
		return mHandle;
	}

	/**
	 * Marks the process as started, releasing anyone waiting for the start.
	 */
	void started() {
		mProcessStartWaiter.open();
	}

	/**
	 * Waits for the process to be fully started
	 * 
	 */
	void waitForStart() {
		waitForStart(0);
	}

	/**
	 * Waits for the process to be fully started
	 * 
	 * @param maxTimeout the maximum delay before returning
	 */
	void waitForStart(final long maxTimeout) {
		mProcessStartWaiter.waitForOpen(maxTimeout);
	}

	
	/**
	 * Returns true if the default connection type should be preferred to be IPv4
	 * or false if IPv6 is preferred.
	 * 
	 * @return true if IPv4 should be used, or false if IPv6 is preferred
	 */
	boolean preferIPv4() {
		return mPreferIPv4;
	}
	
	
	/**
	 * Sets whether this process interfaces with the runner using IPv4 or IPv6 connection points.
	 * 
	 * @param prefer_ipv4 if true, IPv4 connectivity is preferred, otherwise IPv6 will be used.
	 */
	void setPreferIPv4(boolean prefer_ipv4) {
		mPreferIPv4 = prefer_ipv4;
	}
	
	
	/**
	 * Sets up the channels of communication to the remote process by opening a TCP connection.
	 * 
	 * @param uri
	 *            the URI of the remote process runner
	 */
	void setURI(final URI uri) throws IOException {
		try {
			CAT.debug("Creating socket connection to process runner for " + getExecutable() + " on " + uri);
			// Connects in blocking mode so connect() returns only once the connection is
			// established, then switches to non-blocking, which WrappedOutputStream needs to
			// register the channel with a selector.
			final SocketChannel remoteConnection = SocketChannel.open();
			remoteConnection.configureBlocking(true);
			remoteConnection.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
			remoteConnection.configureBlocking(false);
			mStdin = new WrappedOutputStream(remoteConnection);
			// Stdin and both output streams share this one channel.
			mMultiplexer = new InputMultiplexer(remoteConnection, isOutputMultiplexed());
			mStdout = mMultiplexer.getStdOut();
			if (isOutputMultiplexed()) {
				mStderr = mMultiplexer.getStdErr();
			} else {
				mStderr = null;
			}
			// Opened only after all streams are assigned, so callers released from the start gate
			// see them set; on failure the gate stays closed.
			mProcessStartWaiter.open();
		} catch (final IOException ioe) {
			final IOException detailed = new IOException("Could not connect to external process runner at " + uri.toString());
			detailed.initCause(ioe);
			throw detailed;
		}
	}

	/**
	 * Interprets the incoming process message.
	 * 
	 * @param incoming
	 *            the message received from the underlying process
	 * @return the reply message, to be sent back to the originator
	 */
	Message incomingMessage(final ProcessMessage incoming) {
		// Any command other than 13 gets a reply of type 0; every other message gets the type 2
		// acknowledgement, whatever its content.
		if (incoming.getCommand() != 13) {
			CAT.log("invalidMsgFromRunner",
			        new Object[]{Integer.valueOf(incoming.getCommand()), getExecutable(), incoming});
			return new Message(0, "Unrecognized message type".getBytes());
		} else if (incoming.getExitCode() != Integer.MIN_VALUE) {
			CAT.log("processExitedWithMsg", new Object[]{getExecutable(), incoming});
			try {
				setExitCode(incoming.getExitCode());
			} catch (final IllegalProcessStateException e) {
				CAT.log("unexpectedProcessExit", new Object[]{getExecutable(), incoming}, e);
			}
		} else if (incoming.getMessage() != null) {
			CAT.log("processMsg", new Object[]{getExecutable(), incoming});
		} else {
			CAT.log("processUnexpectedMsg", new Object[]{getExecutable(), incoming});
		}
		return new Message(2,
		        "Message received and handled".getBytes());
	}
}

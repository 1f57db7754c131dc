package com.raldaro.common.launcher.runner;

import com.raldaro.common.launcher.message.Message;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.Gate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.UUID;

/**
 * It is not recommended to construct instances of this class directly. Instead
 * the static <code>ProcessRunner.exec(...)</code> method should
 * be used to create the instance.
 * 
 * @see ProcessJavaImpl
 * @see ProcessNoExecImpl
 */
public class ProcessNativeImpl extends AbstractProcessImpl implements Process {
    /**
     * Routes this process's messages to the runner and holds the socket that carries its stdin and
     * stdout. Exit codes use Integer.MIN_VALUE as the "not exited" marker, both here and in
     * incoming messages.
     */
    private static final LogCategory CAT = LogCategory
            .getInstance(ProcessNativeImpl.class);

    /** A random handle that is used to identify the process any time it communicates with the ProcessRunner */
    private final UUID mHandle = UUID.randomUUID();
    
    /** 
     * The exit code of the process or Integer.MIN_VALUE if the process hasn't stopped yet.
     * @see #mProcessEndWaiter
     */
    private int mExitCode = Integer.MIN_VALUE;
    /** Is opened when the process has exited (i.e. mExitCode is set). */
    private final Gate mProcessEndWaiter = new Gate();
    /** Is opened when the process has started. */
    private final Gate mProcessStartWaiter = new Gate();
    
    /** Our stdout and stdin streams come from a socket opened to our process. It is closed when the process exits. */
    private Socket mRemoteConnection;
    /** Once we get the URI we can connect to get the stdout of the process. */
    private InputStream mStdout;
    /** Once we get the URI we can connect to stdin of the process via a socket connection. */
    private OutputStream mStdin;

    /**
     * Only here so that <code>ProcessRunner</code> can construct instances to
     * use.
     * 
     * @see ProcessRunner#exec(String, String, java.util.List, java.util.List, java.io.File)
     * @param name
     *            See Process.getName()
     * @param exe
     *            See Process.getExecutable()
     */
    ProcessNativeImpl(String name, String exe) {
        // The process is not started here: ProcessRunner calls setURI and then started(), or
        // discards the instance if the start fails.
        super(name, exe);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.raldaro.common.launcher.Process#waitFor()
     */
    public int waitFor() throws InterruptedException, IllegalProcessStateException {
        // The end gate is checked first so that a finished process always returns its code. Every
        // path in this file that opens the end gate opens the start gate before it.
        if (mProcessEndWaiter.isOpen()) {
            return mExitCode;
        } else if (!mProcessStartWaiter.isOpen()) {
            throw new IllegalProcessStateException("The " + getName()
                + " process has not yet been started");
        }
        // Only setExitCode opens this gate. A process whose exit is never reported keeps the
        // caller waiting here.
        mProcessEndWaiter.waitForOpen();
        return mExitCode;
    }

    /**
     * Called when the process has stopped. Closes the connection to the
     * process and opens the process end gate.
     * 
     * @throws IllegalProcessStateException
     *             if the exit code has already been set
     */
    void setExitCode(int code) throws IllegalProcessStateException {
        // The exit code is set at most once. A second report, such as a stop reply arriving after
        // an exit message, throws here, and the callers log it.
        if (mProcessEndWaiter.isOpen()) {
            throw new IllegalProcessStateException("Cannot set exit code for "
                + getName() + " as it has already exited");
        }
        // The code is stored before the gate opens, so any thread released by open() reads the
        // final code and not Integer.MIN_VALUE.
        mExitCode = code;
        // Each stream close only shuts down one direction, so the socket is closed last to release
        // the connection. These fields are still null if setURI never ran.
        CommonFileUtil.close(mStdin);
        CommonFileUtil.close(mStdout);
        CommonFileUtil.close(mRemoteConnection);
        mProcessEndWaiter.open();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.raldaro.common.launcher.Process#getExitCode()
     */
    public int getExitCode() throws IllegalProcessStateException {
        // Does not block, unlike waitFor. Every state before exit throws.
        if (!mProcessStartWaiter.isOpen()) {
            throw new IllegalProcessStateException("The " + getName()
                + " process has not yet been started.");
        }
        if (!mProcessEndWaiter.isOpen()) {
            throw new IllegalProcessStateException("The " + getName()
                + " process has not yet finished.");
        }
        return mExitCode;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.raldaro.common.launcher.Process#destroy()
     */
    public void destroy() {
        // Before the start gate opens there is no runner-side process to address.
        if (!mProcessStartWaiter.isOpen()) {
            // nothing to destroy before the process has started
            return;
        }
        if (mProcessEndWaiter.isOpen()) {
            // the process has already ended, nothing to do
            return;
        }
        try {
            // stopProcess takes the process out of message routing first. On a good reply it sets
            // the exit code, which opens the end gate.
            ProcessRunner.getInstance().stopProcess(this);
        } catch (final IOException ioe) {
            CAT.ignoreException(
                "Ignoring exception while destroying process " + getName(), ioe);
        }
    }

    /** {@inheritDoc} */
    public boolean hasStarted() {
        return mProcessStartWaiter.isOpen();
    }
    
    /** {@inheritDoc} */
    public boolean hasStopped() {
        return mProcessEndWaiter.isOpen();
    }
    
    /**
     * @return Causes the calling thread to wait until the process has started
     *         and then returns <code>OutputStream</code> that allows you to
     *         write info to the process (which the process can read via
     *         <code>System.in</code>).
     */
    public OutputStream getStdin() throws IOException {
        // If we have too many concurrent procs started this may take awhile
        mProcessStartWaiter.waitForOpen(60 * 1000L);
        // Reached after the 60 000 ms wait, or when the start failed before setURI. A null stream
        // becomes an IOException instead of being returned.
        if (mStdin == null) {
            throw new IOException("STDIN stream for " + getName()
                + " is not available");
        }
        return mStdin;
    }

    /**
     * @return Causes the calling thread to wait until the process has started
     *         and then returns <code>InputStream</code> that allows you to
     *         read info the process writes to its <code>System.out</code>.
     */
    public InputStream getStdout() throws IOException {
        // If we have too many concurrent procs started this may take awhile
        mProcessStartWaiter.waitForOpen(60 * 1000L);
        // Same rule as getStdin: a null stream after the wait throws.
        if (mStdout == null) {
            throw new IOException("STDOUT stream for " + getName()
                + " is not available");
        }
        return mStdout;
    }

    /**
     * @return This process's unique identifier
     */
    UUID getId() {
        // Fixed for the life of the object. It is the key in the runner's process map, and
        // incoming messages are matched to this process by it.
        return mHandle;
    }
    
    /**
     * Waits until the process has started
     */
    void waitForStart() {
        // No timeout, unlike the stream getters.
        mProcessStartWaiter.waitForOpen();
    }
    
    /**
     * This is when the process started correctly and we were able to gather the
     * data we needed to communicate with it. Opens the process start gate.
     */
    void started() {
        // Can run more than once for one process: once after a successful setURI, and again from
        // incomingMessage or execInternal when an exit arrives.
        mProcessStartWaiter.open();
    }
    
    /**
     * This is how we connect to our process. The process runner listens
     * on the URI it returned when the process was started.
     * <p>
     * This happens before {@link #started()} is called.
     * 
     * @param uri
     *            The URI that the ProcessRunner told us to connect to to
     *            communicate with our process
     * @throws IOException
     *             If we cannot connect to the process runner
     */
    void setURI(final URI uri) throws IOException {
        CAT.debug("Creating socket connection to process runner on " + uri.getHost() + " port " + uri.getPort());
        // getPort() returns -1 for a URI without a port, and Socket rejects that.
        mRemoteConnection = new Socket(uri.getHost(), uri.getPort());
        // Don't linger on close, drop it in the background
        mRemoteConnection.setSoLinger(false, 0);
        // Transfer as fast as possible
        mRemoteConnection.setTcpNoDelay(true);
        // Don't need to keep the connection always open
        mRemoteConnection.setKeepAlive(false);
        // Both streams share the one socket. Closing either one shuts down only its own direction;
        // the socket itself is closed only in setExitCode.
        mStdout = new WrappedInputStream(mRemoteConnection, mRemoteConnection.getInputStream());
        mStdin = new WrappedOutputStream(mRemoteConnection, mRemoteConnection.getOutputStream());
    }
    
    /**
     * This is invoked from the <code>ProcessRunner</code> message listener when
     * an incoming message is for this process.
     * <p>
     * Currently only <code>PROCESS</code> messages are expected and so any
     * other type causes an error message to be returned.
     * <p>
     * A <code>PROCESS</code> message with a non-<code>INT_MIN</code> exit code
     * will cause the process exit code to be set.
     * <p>
     * A <code>PROCESS</code> message with a non-<code>null</code> message
     * string will be logged. Other <code>PROCESS</code> messages will cause an
     * error to be logged.
     * 
     * @param incoming
     *            The incoming message
     * @return The message to return to the sender indicating its status.
     */
    Message incomingMessage(final ProcessMessage incoming) {
        // Any command other than 13 gets a type 0 reply and leaves this process's state untouched.
        if (incoming.getCommand() != 13) {
            CAT.log("invalidMsgFromRunner", new Object[] {
                Integer.valueOf(incoming.getCommand()), incoming});
            return new Message(0, "Unrecognized message type".getBytes());
        }
        // A value other than Integer.MIN_VALUE means the process has exited.
        if (incoming.getExitCode() != Integer.MIN_VALUE) {
            CAT.log("processExitedWithMsg", new Object[] { incoming });
            // Just in case we didn't ever get the start message before
            started();
            // A second exit report is logged, not propagated, so the sender still gets the type 2
            // acknowledgement below.
            try {
                setExitCode(incoming.getExitCode());
            } catch (IllegalProcessStateException e) {
                // This is an unexpected error, but it likely has no impact on
                // anything
                CAT.log("unexpectedProcessExit", new Object[] { incoming }, e);
            }
        } else if (incoming.getMessage() != null) {
            CAT.log("processMsg", new Object[] { incoming });
        } else {
            CAT.log("processUnexpectedMsg", new Object[] { incoming });
        }
        // We have to send some response, or else the sender will throw an exception
        // that something went wrong.
        return new Message(2, "Message received and handled".getBytes());
    }

    /**
     * An <code>InputStream</code> that shuts down the input side of the socket
     * connection to the process when the stream is closed.
     */
    private static final class WrappedInputStream extends InputStream {
        private final Socket mSocket;       
        private final InputStream mIS;
        private boolean mIsShutdown = false;
        private WrappedInputStream(final Socket s, final InputStream is) {
            mSocket = s;
            mIS = is;
        }
        /** {@inheritDoc} */
        public int read() throws IOException {
            return mIS.read();
        }
        /** {@inheritDoc} */
        public int read(byte[] b) throws IOException {
            return mIS.read(b);
        }
        /** {@inheritDoc} */
        public int read(byte[] b, int off, int len) throws IOException {
            return mIS.read(b, off, len);
        }
        /** {@inheritDoc} */
        public long skip(long n) throws IOException {
            return mIS.skip(n);
        }
        /** {@inheritDoc} */
        public int available() throws IOException {
            return mIS.available();
        }
        /** {@inheritDoc} */
        public void close() throws IOException {
            // The flag makes close repeatable, because Socket throws if shutdownInput is called on
            // an input side that is already shut. The output side stays usable.
            if (!mIsShutdown) {
                mIsShutdown = true;
                mSocket.shutdownInput();
            }
        }
        /** {@inheritDoc} */
        public synchronized void mark(int readlimit) {
            // Mark and reset support is whatever the socket's own stream offers.
            mIS.mark(readlimit);
        }
        /** {@inheritDoc} */
        public synchronized void reset() throws IOException {
            mIS.reset();
        }
        /** {@inheritDoc} */
        public boolean markSupported() {
            return mIS.markSupported();
        }        
    }
    
    /**
     * An <code>OutputStream</code> that shuts down the output side of the socket
     * connection to the process when the stream is closed.
     */
    private static final class WrappedOutputStream extends OutputStream {
        private final Socket mSocket;       
        private final OutputStream mOS;
        private boolean mIsShutdown = false;
        private WrappedOutputStream(final Socket s, final OutputStream os) {
            mSocket = s;
            mOS = os;
        }
        /** {@inheritDoc} */
        public void write(int b) throws IOException {
            mOS.write(b);
        }
        /** {@inheritDoc} */
        public void write(byte[] b) throws IOException {
            mOS.write(b);
        }
        /** {@inheritDoc} */
        public void write(byte[] b, int off, int len) throws IOException {
            mOS.write(b, off, len);
        }
        /** {@inheritDoc} */
        public void flush() throws IOException {
            mOS.flush();
        }
        /** {@inheritDoc} */
        public void close() throws IOException {
            // Same repeat guard as the input wrapper: a second shutdownOutput would throw.
            if (!mIsShutdown) {
                mIsShutdown = true;
                // Tells the runner that the client has no more data to send
                // without closing the whole socket.
                mSocket.shutdownOutput();
            }
        }        
    }
    
}

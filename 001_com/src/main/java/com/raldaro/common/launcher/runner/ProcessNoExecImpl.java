package com.raldaro.common.launcher.runner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * It is not recommended to construct instances of this class directly.
 * Instead the static <code>ProcessRunner.exec(...)</code>
 * method should be used to create the instance.
 *
 * @see ProcessNativeImpl
 * @see ProcessJavaImpl
 */
class ProcessNoExecImpl extends AbstractProcessImpl implements Process {
	/**
	 * Nothing is executed. The process always counts as started, exits with 0, reads as empty and
	 * keeps whatever is written.
	 */
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    private final ByteArrayInputStream mStdOut = new ByteArrayInputStream(EMPTY_BYTE_ARRAY);
    /**
     * Written bytes pile up in memory and nothing here reads them.
     */
    private final ByteArrayOutputStream mStdIn = new ByteArrayOutputStream(0);
    private boolean mStopped = false;
    
    /**
     * This class can only be constructed in this package
     * @param name See Process.getName()
     * @param exe See Process.getExecutable()
     */    
    ProcessNoExecImpl(String name, String exe) {
        super(name, exe);
    }
    
    /** {@inheritDoc} */
    public int waitFor() throws InterruptedException, IllegalProcessStateException {
        // Waiting, reading the exit code or destroying each mark the process stopped. hasStopped
        // is false only until one of these is called.
        mStopped = true;
        return 0;
    }

    /** {@inheritDoc} */
    public int getExitCode() throws IllegalProcessStateException {
        mStopped = true;
        return 0;
    }

    /** {@inheritDoc} */
    public void destroy() {
        mStopped = true;
    }

    /** {@inheritDoc} */
    public boolean hasStarted() {
        return true;
    }
    
    /** {@inheritDoc} */
    public boolean hasStopped() {
        return mStopped;
    }
    
    /**
     * @return <code>OutputStream</code> that goes to a black hole
     */
    public OutputStream getStdin() throws IOException {        
        return mStdIn;
    }

    /**
     * @return <code>InputStream</code> that always returns zero bytes
     */
    public InputStream getStdout() throws IOException {
        return mStdOut;
    }

}

/*
 * Copies everything read from an input stream, such as a process's output, either to a given
 * output stream or, when none is given, into log entries tagged as stdout or stderr. run() reads
 * 1024-byte chunks until end of input. With line buffering, the default, bytes are grouped into
 * lines by bufferLines and emitted by writeBuffer, which adds "\n" after each line written to the
 * output. Without it, each chunk is passed on unchanged. The Gate is opened when run ends, so join
 * and isFinished let other threads wait for the copy to complete.
 */
package com.raldaro.common.io;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.Gate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamLogger implements Runnable
{
    private static final LogCategory CAT =
        LogCategory.getInstance(StreamLogger.class);

    private final OutputStream mOutput;
    private final String       mProcessName;
    private final InputStream  mInput;
    /**
     * Only used when no output stream is set, to choose between the processStderr and
     * processStdout log messages.
     */
    private       boolean      mIsStderr;
    private final Gate         mIsFinished;
    private final boolean      mBufferLines;
    /**
     * True when the previous chunk ended with a CR or LF byte, so line-end bytes at the start of
     * the next chunk continue that run instead of ending an empty line.
     */
    private       boolean      mEndedInEOL;

    private String      mLogSource;
    /**
     * Holds the current unfinished line across chunks; it is replaced with a new buffer after each
     * line is emitted.
     */
    private ByteArrayOutputStream mLineBuffer;

    public StreamLogger(final String processName,
                        final InputStream input)
    {
        // A null output means each line is logged rather than written.
        this(processName, null, input, false);
    }

    public StreamLogger(final String processName,
                        final InputStream input,
                        final boolean isStderr)
    {
        this(processName, null, input, isStderr);
    }


    public StreamLogger(final String processName,
                        final OutputStream output,
                        final InputStream input)
    {
        this(processName, output, input, false);
    }

    public StreamLogger(final String processName,
                        final OutputStream output,
                        final InputStream input,
                        final boolean isStderr)
    {
        // Line buffering is on for every constructor except the five-argument one when it is
        // passed false.
        this(processName, output, input, isStderr, true);
    }

    public StreamLogger(final String processName,
                        final OutputStream output,
                        final InputStream input,
                        final boolean isStderr,
                        final boolean bufferLines)
    {
        mIsFinished = new Gate();
        mOutput      = output;
        mInput       = input;
        mProcessName = processName;
        mLineBuffer  = new ByteArrayOutputStream(256);
        mLogSource   = null;
        mIsStderr    = isStderr;
        mBufferLines = bufferLines;
    }

    public void setIsStderr(final boolean is_stderr)
    {
        mIsStderr = is_stderr;
    }

    public void setLogSource(final String source)
    {
        mLogSource = source;
    }

    public void join()
    {
        mIsFinished.waitForOpen();
    }

    public void join(final long timeout)
    {
        mIsFinished.waitForOpen(timeout);
    }

    public boolean isFinished()
    {
        return mIsFinished.isOpen();
    }

    public void run()
    {
        final byte[] buffer = new byte[1024];
        int   n;
        try
        {
            if (mBufferLines)
            {
                while ((n = mInput.read(buffer)) != -1)
                {
                    bufferLines(buffer, n);
                }
                // Input may end without a line end; those bytes still form a final line. After
                // input ending in CR or LF the buffer is empty and nothing more is emitted.
                if (mLineBuffer.size() > 0)
                {
                    writeBuffer();
                }
            }
            else
            {
                while ((n = mInput.read(buffer)) != -1)
                {
                    writeUnmodifiedOutput(buffer, n);
                }
            }
        }
        catch (final IOException e)
        {
            CAT.log("couldNotCollectOutput",
                     e,
                     mLogSource);

        }
        finally
        {
            // Opened in finally, even after an IOException, so join does not wait forever on a
            // reader that has stopped.
            mIsFinished.open();
        }
    }

    private void logOutput(final String logEntry)
    {
        if (mIsStderr)
        {
            CAT.log("processStderr", new String[]{mProcessName, logEntry}, mLogSource);
        }
        else
        {
            CAT.log("processStdout", new String[]{mProcessName, logEntry}, mLogSource);
        }
    }

    private void writeUnmodifiedOutput(final byte[] buffer, final int bufferSize)
        throws IOException
    {
        if (mOutput == null)
        {
            // Each chunk becomes its own log entry, decoded with the platform charset, so one line
            // may be spread over several entries.
            logOutput(new String(buffer, 0, bufferSize));
        }
        else
        {
            mOutput.write(buffer, 0, bufferSize);
        }
    }

    /**
     * Closes the input stream which is the actual output of the process,
     * not any output streams which this class is writing to.
     */
    public void close()
    {
        try
        {
            mInput.close();
        }
        catch (final java.io.IOException ioe)
        {
            CAT.ignoreException("Non-fatal error closing process output for " + mProcessName,
                                ioe,
                                mLogSource);
        }
    }
    
    /**
     * Any run of CR and LF bytes ends the current line only once, so no blank lines come from it,
     * even when the run spans chunks. A line may span chunks, since mLineBuffer survives between
     * calls.
     */
    private void bufferLines(final byte[] buffer, final int count)
    {
        int i = 0;

        // A run that the last chunk ended in goes on here, and has already ended its line.
        while (mEndedInEOL && (i < count) && isEOL(buffer[i]))
        {
            i++;
        }
        // Recorded before the loop below, which moves i but not this flag. Example: chunk "ab\r"
        // then "\nc" gives the lines "ab" and "c", with no empty line between them.
        mEndedInEOL = isEOL(buffer[count - 1]);

        while (i < count)
        {
            if (isEOL(buffer[i]))
            {
                // Emits the line even when it is empty, as for a stream that starts with a line
                // end. The rest of the run is then skipped.
                writeBuffer();
                mLineBuffer = new ByteArrayOutputStream(256);

                while ((i < count) && isEOL(buffer[i]))
                {
                    i++;
                }
            }
            else
            {
                // Bytes are kept until the line ends, so a character split across chunks is
                // decoded whole (toString uses the platform charset).
                mLineBuffer.write(buffer[i++]);
            }
        }
    }

    private boolean isEOL(final byte c)
    {
        return (((char) c) == '\r') || (((char) c) == '\n');
    }

    private void writeBuffer()
    {
        if (mOutput == null)
        {
            logOutput(mLineBuffer.toString());
        }
        else
        {
            // Loggers that share one output stream lock the same object, so a line and its "\n"
            // are not interleaved with another logger's line.
            synchronized (mOutput)
            {
                // A failed write is only logged; run keeps reading, and later lines are still
                // attempted.
                try
                {
                    mOutput.write(mLineBuffer.toString().getBytes());
                    mOutput.write("\n".getBytes());
                }
                catch (final IOException ioe)
                {
                    CAT.log("couldNotWriteOutput",
                             ioe,
                             mLogSource);
                }
            }
        }
    }

}

/*
 * Formats each log message into text and appends it to a buffered stream over the file given to
 * openImpl, keeping a running byte count for getFileSize. openImpl must run before writeImpl,
 * because writeImpl uses the stream without a null check. closeImpl closes the stream and sets it
 * to null, so later flush and close calls do nothing. Formatting happens outside the lock; only
 * the byte write and the size update are synchronized.
 */
package com.raldaro.common.log;

import com.raldaro.common.util.SystemProperties;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

/**
 * Writes formatted text messages to <code>&lt;prefix&gt;_&lt;timestamp&gt;_&lt;NNN&gt;.log</code>
 * files, in the platform's default encoding.
 */
public class FormattedFileLogTarget extends FileLogTarget implements FormattingLogTarget {

    public static final String NAME = "FILE";

    public static final String FILENAME_SUFFIX = ".log";

    private static final String LINE_SEPARATOR = SystemProperties.get("line.separator");

    private LogMessageFormatter mFormatter;

    private OutputStream mOut;

    /**
     * Bytes of the current file, counting those still buffered.
     */
    private long mFileSize;

    public FormattedFileLogTarget(LogLevel threshold, LogMessageFormatter formatter, String filenamePrefix) {
        super(threshold, filenamePrefix, FILENAME_SUFFIX);
        mFormatter = formatter;
        // Pads level names to the width LogLevel.getMaxNameLength gives for the threshold;
        // setFormatter repeats this so a replacement formatter pads the same way.
        mFormatter.setLevelFieldWidth(LogLevel.getMaxNameLength(getThreshold()));
    }

    public String getName() {
        return NAME;
    }

    public synchronized LogMessageFormatter getFormatter() {
        return mFormatter;
    }

    public synchronized void setFormatter(LogMessageFormatter formatter) {
        mFormatter = formatter;
        mFormatter.setLevelFieldWidth(LogLevel.getMaxNameLength(getThreshold()));
    }

    public synchronized long getFileSize() {
        return mFileSize;
    }

    protected synchronized void openImpl(File file) throws IOException {
        mOut = new BufferedOutputStream(new FileOutputStream(file));
        // The size counts only bytes of the file just opened, so each new file starts at zero.
        mFileSize = 0;
    }

    protected void writeImpl(LogMessage message) throws IOException {
        // Reads the formatter once through the lock, so a concurrent setFormatter cannot mix two
        // formatters within one message.
        final LogMessageFormatter formatter = getFormatter();
        final StringWriter writer = new StringWriter();
        formatter.format(message, writer);
        writer.write(LINE_SEPARATOR);
        if (formatter.formatThrowable(message, writer)) {
            writer.write(LINE_SEPARATOR);
        }
        // Encodes in the platform default charset, and the file size counts these encoded bytes,
        // so one non-ASCII character can add more than one.
        final byte[] bytes = writer.toString().getBytes();

        // Writing and counting under one lock keeps mFileSize equal to the bytes handed to the
        // stream, even with concurrent writers.
        synchronized (this) {
            mOut.write(bytes);
            mFileSize += bytes.length;
        }
    }

    protected synchronized void flushImpl() throws IOException {
        if (mOut != null) {
            mOut.flush();
        }
    }

    protected synchronized void closeImpl() throws IOException {
        // The stream is null before any open and after a close.
        if (mOut != null) {
            mOut.close();
            mOut = null;
        }
    }

}

package com.raldaro.common.log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes log messages as records that LogMessageInputStream reads. Each record is a marker byte
 * (1), the timestamp (long), the numeric level (int), the category, thread name, message text and
 * source (each a flag byte and, when not null, an int byte count and UTF-8 bytes), and the
 * serialized throwable (an int byte count, 0 when there is none, and the bytes). The message text
 * is the localized text at the time of writing. <code>close()</code> writes the end marker (0).
 */
public class LogMessageOutputStream {

    static final int MESSAGE_MARKER = 1;
    static final int END_MARKER = 0;

    private final DataOutputStream mOut;

    public LogMessageOutputStream(OutputStream out) {
        mOut = new DataOutputStream(out);
    }

    public void writeLogMessage(LogMessage message) throws IOException {
        final byte[] throwable = serialize(message.getThrowable());
        mOut.writeByte(MESSAGE_MARKER);
        mOut.writeLong(message.getTimestamp());
        mOut.writeInt(message.getLevel().getLevel());
        writeString(message.getCategory());
        writeString(message.getThreadName());
        writeString(message.getMessage());
        writeString(message.getSource());
        mOut.writeInt(throwable.length);
        mOut.write(throwable);
    }

    /**
     * Writes the end marker, then finishes and closes the stream beneath.
     */
    public void close() throws IOException {
        mOut.writeByte(END_MARKER);
        mOut.close();
    }

    private void writeString(String s) throws IOException {
        if (s == null) {
            mOut.writeBoolean(false);
        } else {
            final byte[] bytes = s.getBytes("UTF-8");
            mOut.writeBoolean(true);
            mOut.writeInt(bytes.length);
            mOut.write(bytes);
        }
    }

    /**
     * A throwable that cannot be serialized is replaced by a plain Throwable with its text and
     * stack trace.
     */
    private static byte[] serialize(Throwable throwable) throws IOException {
        if (throwable == null) {
            return new byte[0];
        }
        try {
            return toBytes(throwable);
        } catch (IOException e) {
            InternalLog.ignoreException("Could not serialize " + throwable, e);
            final Throwable substitute = new Throwable(throwable.toString());
            substitute.setStackTrace(throwable.getStackTrace());
            return toBytes(substitute);
        }
    }

    private static byte[] toBytes(Throwable throwable) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(throwable);
        out.close();
        return bytes.toByteArray();
    }

}

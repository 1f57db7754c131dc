package com.raldaro.common.log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

/**
 * Reads the records that LogMessageOutputStream writes, as RawLogMessages.
 */
public class LogMessageInputStream {

    /**
     * Lets serialized log data name only what log messages are made of: the messages and their
     * levels, throwables, and the java.lang and java.util values, such as strings, numbers, stack
     * trace elements, lists and maps, that these hold. Any other class is refused before it is
     * built.
     */
    static final ObjectInputFilter LOG_MESSAGE_FILTER = new ObjectInputFilter() {
        public Status checkInput(final FilterInfo info) {
            Class type = info.serialClass();
            while (type != null && type.isArray()) {
                type = type.getComponentType();
            }
            if (type == null) {
                return Status.UNDECIDED;
            }
            if (type.isPrimitive() || Throwable.class.isAssignableFrom(type)
                || LogMessage.class.isAssignableFrom(type) || type == LogLevel.class
                || type.getPackageName().equals("java.lang") || type.getPackageName().equals("java.util")) {
                return Status.ALLOWED;
            }
            return Status.REJECTED;
        }
    };

    private final DataInputStream mIn;

    public LogMessageInputStream(InputStream in) {
        mIn = new DataInputStream(in);
    }

    /**
     * @return the next message, or null at the end marker
     * @throws EOFException if the stream ends without an end marker
     * @throws ClassNotFoundException if the class of the message's throwable cannot be found
     */
    public LogMessage readLogMessage() throws IOException, ClassNotFoundException {
        final int marker = mIn.readUnsignedByte();
        if (marker == LogMessageOutputStream.END_MARKER) {
            return null;
        }
        if (marker != LogMessageOutputStream.MESSAGE_MARKER) {
            throw new StreamCorruptedException("Unknown record marker " + marker);
        }
        final long timestamp = mIn.readLong();
        final LogLevel level = LogLevel.valueOf(mIn.readInt());
        final String category = readString();
        final String threadName = readString();
        final String message = readString();
        final String source = readString();
        final Throwable throwable = readThrowable();
        return new RawLogMessage(timestamp, category, threadName, level, message, throwable, source);
    }

    public void close() throws IOException {
        mIn.close();
    }

    private String readString() throws IOException {
        if (!mIn.readBoolean()) {
            return null;
        }
        final byte[] bytes = new byte[mIn.readInt()];
        mIn.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    private Throwable readThrowable() throws IOException, ClassNotFoundException {
        final byte[] bytes = new byte[mIn.readInt()];
        if (bytes.length == 0) {
            return null;
        }
        mIn.readFully(bytes);
        final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        in.setObjectInputFilter(LOG_MESSAGE_FILTER);
        try {
            return (Throwable) in.readObject();
        } finally {
            in.close();
        }
    }

}

package com.raldaro.common.log;

import com.raldaro.common.util.SystemProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;

/**
 * Formats a message as one line
 * <code>yyyy-MM-dd HH:mm:ss.SSS LEVEL &lt;source&gt; [thread] category - message</code> (the source
 * only when the message has one, the level padded to the level field width), followed by any
 * further lines of the message text. The throwable is formatted separately as
 * <code>pkg.Class: message</code> and tab-indented <code>at ...</code> lines, the layout that
 * TextLogParser reads back.
 */
public class DefaultLogMessageFormatter implements LogMessageFormatter {

    protected static final String LINE_SEPARATOR = SystemProperties.get("line.separator");

    private final boolean mSuppressImplDetails;
    private final boolean mIndentContinuationLines;
    private int mLevelFieldWidth = 0;

    public DefaultLogMessageFormatter() {
        this(false, false);
    }

    /**
     * @param suppressImplDetails true to write only the messages of a throwable and its causes,
     *            without class names and stack frames
     */
    public DefaultLogMessageFormatter(boolean suppressImplDetails) {
        this(suppressImplDetails, false);
    }

    /**
     * @param suppressImplDetails true to write only the messages of a throwable and its causes,
     *            without class names and stack frames
     * @param indentContinuationLines true to start the second and later lines of the message text
     *            with a tab
     */
    public DefaultLogMessageFormatter(boolean suppressImplDetails, boolean indentContinuationLines) {
        mSuppressImplDetails = suppressImplDetails;
        mIndentContinuationLines = indentContinuationLines;
    }

    public synchronized void setLevelFieldWidth(int width) {
        mLevelFieldWidth = width;
    }

    private synchronized int getLevelFieldWidth() {
        return mLevelFieldWidth;
    }

    public String format(LogMessage message) {
        final StringWriter sw = new StringWriter();
        try {
            format(message, sw);
        } catch (IOException e) {
            // StringWriter does not throw
            InternalLog.ignoreException("Unexpected IOException", e);
        }
        return sw.toString();
    }

    public void format(LogMessage message, Writer out) throws IOException {
        appendTimestamp(out, message.getTimestamp());
        out.write(' ');
        final String level = message.getLevel().getName();
        out.write(level);
        out.write(' ');
        final String source = message.getSource();
        if (source != null) {
            out.write('<');
            out.write(source);
            out.write("> ");
        }
        for (int i = level.length(); i < getLevelFieldWidth(); i++) {
            out.write(' ');
        }
        out.write('[');
        out.write(String.valueOf(message.getThreadName()));
        out.write("] ");
        out.write(message.getCategory());
        out.write(" - ");
        final String text = message.getMessage();
        if (mIndentContinuationLines) {
            out.write(text.replaceAll("\r?\n", LINE_SEPARATOR + '\t'));
        } else {
            out.write(text);
        }
    }

    public String formatThrowable(LogMessage message) {
        final StringWriter sw = new StringWriter();
        try {
            if (!formatThrowable(message, sw)) {
                return null;
            }
        } catch (IOException e) {
            // StringWriter does not throw
            InternalLog.ignoreException("Unexpected IOException", e);
        }
        return sw.toString();
    }

    public boolean formatThrowable(LogMessage message, Writer out) throws IOException {
        final Throwable throwable = message.getThrowable();
        if (throwable == null) {
            return false;
        }

        String text;
        if (mSuppressImplDetails) {
            final StringBuffer sb = new StringBuffer();
            for (Throwable t = throwable; t != null; t = t.getCause()) {
                final String msg = t.getLocalizedMessage();
                if (msg != null) {
                    if (sb.length() > 0) {
                        sb.append(LINE_SEPARATOR);
                    }
                    sb.append(msg);
                }
            }
            text = sb.toString();
        } else {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.flush();
            text = sw.toString();
        }

        // no trailing line separator; the caller ends the line
        while (text.endsWith("\n") || text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        out.write(text);
        return true;
    }

    /**
     * Writes the timestamp as <code>yyyy-MM-dd HH:mm:ss.SSS</code> in the default time zone.
     */
    public static void appendTimestamp(Writer out, long timestamp) throws IOException {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        final char[] buf = new char[23];
        put(buf, 0, cal.get(Calendar.YEAR), 4);
        buf[4] = '-';
        put(buf, 5, cal.get(Calendar.MONTH) + 1, 2);
        buf[7] = '-';
        put(buf, 8, cal.get(Calendar.DAY_OF_MONTH), 2);
        buf[10] = ' ';
        put(buf, 11, cal.get(Calendar.HOUR_OF_DAY), 2);
        buf[13] = ':';
        put(buf, 14, cal.get(Calendar.MINUTE), 2);
        buf[16] = ':';
        put(buf, 17, cal.get(Calendar.SECOND), 2);
        buf[19] = '.';
        put(buf, 20, cal.get(Calendar.MILLISECOND), 3);
        out.write(buf);
    }

    /**
     * Writes the value as decimal digits, zero-padded to the given width.
     */
    private static void put(char[] buf, int pos, int value, int width) {
        for (int i = pos + width - 1; i >= pos; i--) {
            buf[i] = (char) ('0' + (value % 10));
            value /= 10;
        }
    }

}

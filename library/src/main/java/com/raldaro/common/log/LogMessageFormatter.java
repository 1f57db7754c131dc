package com.raldaro.common.log;

import java.io.IOException;
import java.io.Writer;

/**
 * Turns log messages into text.
 */
public interface LogMessageFormatter {

    /**
     * @return the message line(s), without the throwable and without a trailing line separator
     */
    String format(LogMessage message);

    void format(LogMessage message, Writer out) throws IOException;

    /**
     * @return the throwable text, or <code>null</code> when the message has no throwable
     */
    String formatThrowable(LogMessage message);

    /**
     * @return true if throwable text was written
     */
    boolean formatThrowable(LogMessage message, Writer out) throws IOException;

    /**
     * Sets the width the level name is padded to.
     */
    void setLevelFieldWidth(int width);

}

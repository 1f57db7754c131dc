package com.raldaro.common.log;

import java.io.Serializable;

/**
 * One log message as the targets see it: when, where and at which level it was logged, its text,
 * and the throwable and source that came with it, if any.
 */
public interface LogMessage extends Serializable {

    long getTimestamp();

    String getCategory();

    LogLevel getLevel();

    String getThreadName();

    String getMessage();

    Throwable getThrowable();

    String getSource();

    /**
     * Returns a message whose text no longer depends on the current locale or on resources.
     */
    LogMessage localize();

}

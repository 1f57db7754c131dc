package com.raldaro.common.log;

/**
 * A log target that writes its messages through a replaceable LogMessageFormatter.
 */
public interface FormattingLogTarget {

    LogMessageFormatter getFormatter();

    void setFormatter(LogMessageFormatter formatter);

}

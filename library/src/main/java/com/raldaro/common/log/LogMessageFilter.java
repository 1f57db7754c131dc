package com.raldaro.common.log;

/**
 * This interface intends to reduce the number of log messages to a minimum.
 */
public interface LogMessageFilter {
    boolean matches(LogMessage message);
    /**
     * Implementations here return a new instance with the same criteria.
     */
    LogMessageFilter cloneFilter();
}

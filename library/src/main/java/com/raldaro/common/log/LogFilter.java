package com.raldaro.common.log;

/**
 * An interface for specifying filtering/processing of log messages. 
 *
 */
public interface LogFilter
{
    /**
     * Process the specified log message, modifying/copying it if necessary.
     * Returns the processed log message or null if the message is to be 
     * rejected.
     * @param in
     * @return The processed log message, or null to reject the message.
     */
    LogMessage filterMessage(LogMessage in);

}

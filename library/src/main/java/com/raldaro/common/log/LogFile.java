package com.raldaro.common.log;

import java.io.IOException;

/**
 * An interface that abstracts interaction with log files.
 *
 */
public interface LogFile {

    /**
     * Gets the file name associated with this log file. This method should return a human-readable string 
     * which can be used as an identifier in UI elements.
     *
     * @return the file name
     */
    String getFilename();

    /**
     * "Refreshes" the log file. This method instructs the log file implementation to read
     * new entries from disk that may have been added since it was opened.
     *
     * @throws IOException if a read of new entries fails
     */    
    void refresh() throws IOException;

    /**
     * Closes the log file. 
     *
     * @throws IOException if an error occurs while closing the file
     */
    void close() throws IOException;

    /**
     * Returns the number of messages in the log file.
     *
     * @return the message count
     */
    int getMessageCount();

    /**
     * Returns the message at the specified index.
     *
     * @param index the message index
     * @return the message
     * @throws IOException if an error occurs while reading the message
     * @throws ClassNotFoundException if the message could not be deserialized
     */
    LogMessage getMessageAt(int index) throws IOException, ClassNotFoundException;
}

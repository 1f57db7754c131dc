package com.raldaro.common.log;

import java.io.File;
import java.io.IOException;

/**
 * Presents a unified view of multiple log files, as sequentially merged in the
 * order they are listed.
 * 
 * @see LogFile
 */
public class MergedPsLogFiles implements LogFile {

    // instance variables
    private PsLogFile[] mLogFiles;
    /**
     * Summed in the constructor and again by refresh().
     */
    private int mMessageCount;

    /**
     * Creates a merged view of the specified log files.
     * 
     * @param files
     *            the sequence of files to merge, in order
     * 
     * @exception IOException
     *                if a log file cannot be opened
     */
    public MergedPsLogFiles(File[] files) throws IOException {

        // Initialize the list to the specified files
        mLogFiles = new PsLogFile[files.length];

        // Array order sets the merged order: every message of files[0] comes before any message of
        // files[1].
        try {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                mLogFiles[i] = new PsLogFile(file);
                mMessageCount += mLogFiles[i].getMessageCount();
            }
        } catch (IOException e) {
            for (int j = 0; j < mLogFiles.length && mLogFiles[j] != null; j++) {
                try {
                    mLogFiles[j].close();
                } catch (IOException ignored) {
                }
            }
            throw e;
        }
    }

    /**
     * Returns the name of the merged files.
     */
    public String getFilename() {
        return "Merged Log Files";
    }

    /**
     * Refreshes each of the merged log files.
     */
    public void refresh() throws IOException {
        mMessageCount = 0;
        for (int i = 0; i < mLogFiles.length; i++) {
            PsLogFile logFile = mLogFiles[i];
            logFile.refresh();
            mMessageCount += logFile.getMessageCount();
        }
    }

    /**
     * Closes all merged log files.
     */
    public void close() throws IOException {
        for (int i = 0; i < mLogFiles.length; i++) {
            PsLogFile logFile = mLogFiles[i];
            logFile.close();
        }
    }

    /**
     * Returns the total number of messages in the merged log files.
     */
    public int getMessageCount() {
        return mMessageCount;
    }

    /**
     * Returns the message at the specified index from one of the merged log files.
     * 
     * @param index
     *            the message index
     * @return the message
     * 
     * @exception IOException
     *                if the index is invalid or an error occurs while reading the message
     * @exception ClassNotFoundException
     *                if the message could not be deserialized
     */
    public LogMessage getMessageAt(int index) throws IOException, ClassNotFoundException {
        
        // Running offset of the current file's first message. With files of 3 and 5 messages,
        // index 4 skips the first file (offset becomes 3) and reads message 1 of the second.
        int mergedIndex = 0;
        
        for (int i = 0; i < mLogFiles.length; i++) {
            PsLogFile logFile = mLogFiles[i];
            // Ranges use each file's current count rather than mMessageCount.
            if (index >= mergedIndex && index < mergedIndex + logFile.getMessageCount()) {
                return logFile.getMessageAt(index - mergedIndex);
            }
            mergedIndex += logFile.getMessageCount();
        }
        // Reached for negative indexes, indexes at or beyond the total, and always when there are
        // no files.
        throw new IOException("Could not find message at index " + index);
    }
}

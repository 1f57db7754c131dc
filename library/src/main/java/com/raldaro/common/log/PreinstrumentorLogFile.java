/*
 * Reads every message from the stream into a list when the object is built, then serves the count
 * and indexed access from memory. refresh does nothing, and close empties the list, after which
 * the count is 0.
 */
package com.raldaro.common.log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads log files events directly into memory for further analysis.
 *
 */
public class PreinstrumentorLogFile implements LogFile {

    private final File mFile;
    private final List mMessages = new ArrayList();

    public PreinstrumentorLogFile(File file, InputStream inputStream) throws IOException {
        mFile = file;

        LogMessageInputStream lmis = new LogMessageInputStream(inputStream);
        try {
            LogMessage message;
            // A null from readLogMessage ends the read. An IOException propagates unchanged.
            while ((message = lmis.readLogMessage()) != null) {
                mMessages.add(message);
            }
        } catch (ClassNotFoundException e) {
            // A ClassNotFoundException is rethrown as an IOException carrying the original as its
            // cause, which matches the constructor's throws clause.
            IOException ioe = new IOException("Could not read log message");
            ioe.initCause(e);
            throw ioe;
        }
    }

    public String getFilename() {
        return mFile.getName();
    }

    public void refresh() throws IOException { }

    public void close() throws IOException {
        mMessages.clear();
    }

    public int getMessageCount() {
        return mMessages.size();
    }

    public LogMessage getMessageAt(int index) throws IOException, ClassNotFoundException {
        // An index out of range throws IndexOutOfBoundsException from the list, not IOException.
        return (LogMessage)mMessages.get(index);
    }
}

/*
 * Loads one or more text log files into memory by running a TextLogParser over each file in array
 * order and appending its messages to a single list. getMessageCount and getMessageAt index that
 * list directly. refresh rebuilds the list from disk and close empties it.
 */
package com.raldaro.common.log.viewer;

import com.raldaro.common.log.LogFile;
import com.raldaro.common.log.LogMessage;
import com.raldaro.common.log.TextLogParser;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The LogFile implementation for viewing text log files.
 */
public class ImportedTextLogFile implements LogFile
    {
    private final File [] mFiles;
    private final List mMessages;

    public ImportedTextLogFile(File [] files) throws IOException
        {
        mMessages = new ArrayList();
        mFiles = files;
        refresh();
        }

    public String getFilename()
        {
        // An empty array also falls through to the merged label.
        if (mFiles.length == 1)
            return mFiles[0].getName();
        else
            return "Merged Log Files";
        }

    public void refresh() throws IOException
        {
        mMessages.clear();
        for (int i = 0; i < mFiles.length; i++)
            {
            File file = mFiles[i];
            TextLogParser parser = new TextLogParser(file);
            try
                {
                parser.parse();
                }
            catch (ParseException exc)
                {
                // Wrapped so callers see only IOException; messages from earlier files stay in the
                // list, so a failed refresh leaves it partly filled.
                IOException ioe = new IOException("Could not parse text log file: " + file);
                ioe.initCause(exc);
                throw ioe;
                }
            mMessages.addAll(parser.getLogMessages());
            }
        }

    public void close() throws IOException
        {
        // Only empties the list; a later refresh reloads every file.
        mMessages.clear();
        }

    public int getMessageCount()
        {
        return mMessages.size();
        }

    public LogMessage getMessageAt(int index) throws IOException, ClassNotFoundException
        {
        return (LogMessage)mMessages.get(index);
        }
    }

package com.raldaro.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An OutputStream that writes to a RandomAccessFile at its current file pointer. Closing the
 * stream leaves the file open.
 */
public class RandomAccessOutputStream extends OutputStream
{
    private final RandomAccessFile mFile;

    public RandomAccessOutputStream(RandomAccessFile file)
    {
        mFile = file;
    }

    public void write(int b) throws IOException
    {
        mFile.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        mFile.write(b, off, len);
    }

    /**
     * Does not close the file: its owner does that.
     */
    public void close()
    {
    }
}

package com.raldaro.common.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility which counts the number of bytes written to an output stream. Every
 * byte written using any of the write methods is counted and can be retrieved
 * at any time using {@link #getBytesWritten()}.
 */

public class CountingOutputStream extends FilterOutputStream
{

    /** The count of bytes written to the output stream so far */
    private long mBytesWritten;

    /**
     * Construct a counting output stream which will count bytes as they are
     * written to the specified output stream.
     * 
     * @param aOutputStream the underlying output stream to write to
     */

    public CountingOutputStream(OutputStream aOutputStream) {
      super(aOutputStream);
    }

    /**
     * Return the number of bytes written to the output stream so far
     * 
     * @return the count of bytes written
     */

    public long getBytesWritten() {
      return mBytesWritten;
    }

    /**
     * Write a byte to the output stream
     * 
     * @see java.io.OutputStream#write(int)
     */

    public void write(int aByte) throws IOException {
      // The count is updated only after the underlying write returns, so a write that throws adds
      // nothing.
      out.write(aByte);
      mBytesWritten += 1;
    }

    /**
     * Write a byte buffer to the output stream
     * 
     * @see java.io.FilterOutputStream#write(byte[])
     */

    public void write(byte[] aBuffer) throws IOException {
      // This writes straight to the underlying stream. FilterOutputStream's inherited array write
      // routes through the other write methods, which would count the same bytes more than once.
      out.write(aBuffer);
      mBytesWritten += aBuffer.length;
    }

    /**
     * Write a byte buffer to the output stream
     * 
     * @see java.io.FilterOutputStream#write(byte[], int, int)
     */

    public void write(byte[] aBuffer, int aOffset, int aLength) throws IOException {
      // The whole block is passed on in one call instead of FilterOutputStream's byte-by-byte
      // loop.
      out.write(aBuffer, aOffset, aLength);
      mBytesWritten += aLength;
    }
}

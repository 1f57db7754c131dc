package com.raldaro.common.io;

import com.raldaro.common.util.CommonFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Entries are buffered in memory as a 4-byte tag followed by the value, in DataOutputStream's
 * big-endian form. getEncodedData adds the version and total length in front, and
 * RunLengthDataDecoder checks both.
 */
public class RunLengthDataEncoder
{
    private final ByteArrayOutputStream mByteOS;
    private final DataOutputStream mDataOS;

    /**
     * CTOR
     */
    public RunLengthDataEncoder()
    {
        mByteOS = new ByteArrayOutputStream();
        mDataOS = new DataOutputStream(mByteOS);
    }

    /**
     * Writes an int to the run-length stream.
     * 
     * @param value
     *            int to write.
     * 
     * @throws IOException
     */
    public void writeInt(int value) throws IOException
    {
        // write the type and the int value
        mDataOS.writeInt(RunLengthType.RLE_TYPE_INT32);
        mDataOS.writeInt(value);
    }

    /**
     * Writes a long to the run-length stream.
     * 
     * @param value
     *            long to write.
     * 
     * @throws IOException
     */
    public void writeLong(long value) throws IOException
    {
        // write the type and the long value
        mDataOS.writeInt(RunLengthType.RLE_TYPE_INT64);
        mDataOS.writeLong(value);
    }

    /**
     * Writes a string to the run-length stream.
     * 
     * @param text
     *            string to write.
     * 
     * @throws IOException
     */
    public void writeText(String text) throws IOException
    {
        // write the type, the encoded byte count and the text
        byte[] textBytes = text.getBytes("UTF-8");
        mDataOS.writeInt(RunLengthType.RLE_TYPE_TEXT);
        // The count is in UTF-8 bytes, not characters, and the decoder reads exactly this many
        // bytes. For example, "é" writes a count of 2.
        mDataOS.writeInt(textBytes.length);
        mDataOS.write(textBytes);
    }
    
    /**
     * Gets the encoded data (as a byte array).
     * 
     * @return byte array of encoded data.
     * 
     * @throws IOException
     */
    public byte[] getEncodedData() throws IOException
    {
        ByteArrayOutputStream byteArrayStream = null;
        DataOutputStream dataStream = null;
        byte[] encodedData = null;
        try
        {
            byteArrayStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteArrayStream);

            // += 4 is for the length and += 4 is for the version
            int infoSize = mByteOS.size() + 4 + 4;

            // write data and info information
            dataStream.writeInt(RunLengthType.SERIALIZATION_VERSION);
            // The length includes the 8 header bytes, matching the decoder's subtraction of
            // HEADER_SIZE. For example, one long entry (4 + 8 bytes) gives 20.
            dataStream.writeInt(infoSize);
            // Entries stay buffered, so each call returns everything written so far behind a fresh
            // header.
            dataStream.write(mByteOS.toByteArray());

            // set data
            encodedData = byteArrayStream.toByteArray();
        }
        finally
        {
            CommonFileUtil.close(byteArrayStream);
            CommonFileUtil.close(dataStream);
        }
        return encodedData;
    }
}

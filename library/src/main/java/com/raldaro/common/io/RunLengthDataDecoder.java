package com.raldaro.common.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the stream RunLengthDataEncoder produces: a version int, a total length int, then entries
 * that each hold a 4-byte tag and a value. mDataRemaining counts the entry bytes not yet read, so
 * getNextTag can report end of message before reading past it.
 */
public class RunLengthDataDecoder
{
    /** Contains the stream of encoded data. **/
    private final DataInputStream mDataIS;

    /** Cached remaining data bytes in 'mDataIS'. **/
    private int mDataRemaining;

    /**
     * CTOR
     * 
     * @param encodedDataStream
     *            stream of encoded data.
     * 
     * @throws IOException
     */
    public RunLengthDataDecoder(InputStream encodedDataStream) throws IOException
    {
        mDataIS = new DataInputStream(encodedDataStream);

        int version = mDataIS.readInt();
        if (version != RunLengthType.SERIALIZATION_VERSION)
            throw new IOException("The format of the encoded data is not recognized");

        // The length field includes the 8 header bytes, so subtracting HEADER_SIZE leaves only the
        // entry bytes. For example, one int entry is written as a length of 16, which leaves 8
        // here.
        mDataRemaining = mDataIS.readInt() - RunLengthType.HEADER_SIZE;
    }

    /**
     * @return a decoded int from the input data.
     * 
     * @throws IOException
     */
    public int readInt() throws IOException
    {
        // consume the int
        int result = mDataIS.readInt();
        mDataRemaining -= 4;

        return result;
    }

    /**
     * @return a decoded long from the input data.
     * 
     * @throws IOException
     */
    public long readLong() throws IOException
    {
        // consume the long
        long result = mDataIS.readLong();
        mDataRemaining -= 8;

        return result;
    }

    /**
     * @return a decoded string from the input data.
     * 
     * @throws IOException
     */
    public String readText() throws IOException
    {
        // read the string length
        int textByteCount = mDataIS.readInt();
        mDataRemaining -= 4;

        // The check runs after the 4 length bytes are counted. A declared length larger than what
        // is left in the message is rejected before any buffer is sized from it. A length of 0
        // yields an empty string.
        if (textByteCount < 0 || textByteCount > mDataRemaining)
            throw new IOException("The encoded text length is not valid");

        // read the string data
        byte[] strData = readBytes(textByteCount);
        mDataRemaining -= textByteCount;

        // return a string reference
        return new String(strData, "UTF-8");
    }

    /**
     * Reads the given number of bytes, growing the buffer only as data arrives.
     */
    private byte[] readBytes(int count) throws IOException
    {
        // The chunk is capped at 8192 bytes and the result grows only as bytes are read, so a
        // large count does not allocate up front. readFully throws EOFException if the stream ends
        // first.
        byte[] chunk = new byte[Math.min(count, 8192)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = count;
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            mDataIS.readFully(chunk, 0, n);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Reads the next run-length tag.
     * 
     * @return run-length tag, can be one of the following values:
     *         <ul>
     *         <li>RLE_TYPE_INVALID - tag is invalid (data corruption).</li>
     *         <li>RLE_TYPE_NONE - end-of-message.</li>
     *         <li>RLE_TYPE_INT32 - next data is an int.</li>
     *         <li>RLE_TYPE_INT64 - next data is an long.</li>
     *         <li>RLE_TYPE_TEXT - next data is a string.</li>
     *         </ul>
     *         
     * @throws IOException
     */
    public int getNextTag() throws IOException
    {
        // if we don't have enough data to read another tag, then return
        // "end-of-message"
        if (mDataRemaining < 4)
            return RunLengthType.RLE_TYPE_NONE;

        // read tag and decrement data size value
        int tag = mDataIS.readInt();
        // Only the three value tags decode to themselves. Any other value, including RLE_TYPE_NONE
        // written into the stream, comes back as RLE_TYPE_INVALID, and the 4 bytes are still
        // counted as consumed.
        mDataRemaining -= 4;

        // return the tag
        return RunLengthType.decode(tag);
    }

    /**
     * Consumes an entire message and discards all it's values.
     * 
     * @throws IOException
     */
    public void consumeAndDiscardMessage() throws IOException
    {
        // consume tags and discard any data that remains for each
        int tagType = getNextTag();
        // The loop stops at INVALID because the size of the value after a bad tag is unknown. The
        // stream is left just past that tag.
        while (tagType != RunLengthType.RLE_TYPE_NONE && tagType != RunLengthType.RLE_TYPE_INVALID)
        {
            // discard this entry
            discardNextType(tagType);

            // get new tag
            tagType = getNextTag();
        }
    }

    /**
     * Discards the next data element (as specified by type).
     * 
     * @param type
     *            the type of data to discard (RLE_TYPE_INT32, RLE_TYPE_INT64,
     *            etc.).
     * 
     * @throws IOException
     */
    public void discardNextType(int type) throws IOException
    {
        // Any other type consumes nothing.
        switch (type)
        {
            case RunLengthType.RLE_TYPE_INT32:
                readInt();
                break;

            case RunLengthType.RLE_TYPE_INT64:
                readLong();
                break;

            case RunLengthType.RLE_TYPE_TEXT:
                readText();
                break;
        }
    }
}

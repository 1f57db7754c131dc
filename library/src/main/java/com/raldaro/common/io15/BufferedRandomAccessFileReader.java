package com.raldaro.common.io15;

import com.raldaro.common.log.LogCategory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Reads lines of text from a file through a RandomAccessFile, decoding fixed-size chunks of raw
 * bytes into a char buffer. seek() moves within that buffer when it can and otherwise moves the
 * file.
 */
public class BufferedRandomAccessFileReader
{
    private static final LogCategory CAT            = LogCategory.getInstance(BufferedRandomAccessFileReader.class);

    /**
     * Used for both the raw byte chunk and the char buffer when no sizes are given.
     */
    private static final int         DEFAULT_BUFFER_SIZE = 8192;
    private File mFile;
    private RandomAccessFile mRaf;

    private int mBufferSize;
    /**
     * The first mNumRawBytes bytes of this array are left over from the previous read and still
     * wait to be decoded.
     */
    private byte[] mRawBytes;
    private CharsetDecoder mDecoder;
    private int mNumRawBytes;
    private char[] mBuffer;
    private int mNumCharsInBuffer;
    private int mBufferPointer;
    /**
     * Counts the bytes read from the file since the last seek that went outside the buffer. After
     * such a seek it is that seek's target.
     */
    private long mRafPosition;
    /**
     * The file offset of the first char in mBuffer.
     */
    private long mBufferStart;

    /**
     * Creates a new BufferedRandomAccessFileReader to read from the
     * file specified by the given filePath.
     *
     * @param filePath specifies the file to read from
     *
     * @throws FileNotFoundException if the file specified
     *                               by filePath could not be found
     *
     * @see #BufferedRandomAccessFileReader(String, String)
     */
    public BufferedRandomAccessFileReader(final String filePath)
            throws FileNotFoundException
    {
        this(filePath, null);
    }

    /**
     * Creates a new BufferedRandomAccessFileReader to read from the
     * file specified by the given filePath.
     *
     * @param filePath specifies the file to read from
     * @param charsetName specifies the character set to use to
     *        interpret the bytes returned by the read methods.
     *        If this is null, unsupported or illegal, the default
     *        charset is used.
     *
     * @throws FileNotFoundException if the file specified
     *                               by filePath could not be found
     *
     * @see #BufferedRandomAccessFileReader(String,int,int,String)
     */
    public BufferedRandomAccessFileReader(final String filePath,
                                          final String charsetName)
            throws FileNotFoundException
    {
        this(filePath, DEFAULT_BUFFER_SIZE, DEFAULT_BUFFER_SIZE, charsetName);
    }

    /**
     * Creates a new BufferedRandomAccessFileReader to read from the
     * file specified by the given filePath.
     *
     * @param filePath specifies the file to read from
     * @param readChunkSize the file reader will use this as the
     *        size of the buffer for reading raw bytes from the file 
     * @param bufferSize the initial capacity of the char buffer; must
     *        be large enough to hold the results of decoding a chunk of
     *        raw bytes
     * @param charsetName specifies the character set to use to
     *        interpret the bytes returned by the read methods.
     *        If this is null, unsupported or illegal, the default
     *        charset is used.
     *
     * @throws FileNotFoundException if the file specified
     *                               by filePath could not be found
     *
     */
    public BufferedRandomAccessFileReader(final String filePath,
                                          final int readChunkSize,
                                          final int bufferSize,
                                          final String charsetName)
            throws FileNotFoundException
    {
        this(new File(filePath), readChunkSize, bufferSize, charsetName);
    }

    /**
     * Creates a new BufferedRandomAccessFileReader to read from
     * the given File.
     *
     * @param file the File to read from
     * @param readChunkSize the file reader will use this as the
     *        size of the buffer for reading raw bytes from the file
     * @param bufferSize the initial capacity of the char buffer; must
     *        be large enough to hold the results of decoding a chunk of
     *        raw bytes
     * @param charsetName specifies the character set to use to
     *        interpret the bytes returned by the read methods.
     *        If this is null, unsupported or illegal, the default
     *        charset is used.
     *
     * @throws FileNotFoundException if the given File could not be found
     */
    public BufferedRandomAccessFileReader(final File file,
                                          final int readChunkSize,
                                          final int bufferSize,
                                          final String charsetName)
            throws FileNotFoundException
    {
        mFile = file;
        mRaf = new RandomAccessFile(mFile, "r");
        mRawBytes = new byte[readChunkSize];
        mBufferSize = bufferSize;
        mBuffer = new char[mBufferSize];

        Charset charset = null;
        try
        {
            charset = (charsetName == null) ?
                    Charset.defaultCharset() : Charset.forName(charsetName);
        }
        catch (final UnsupportedCharsetException e)
        {
            CAT.ignoreException("Charset \"" + charsetName +
                                "\" is unsupported.  Charset.defaultCharset()" +
                                " will be used instead.", e);
            charset = Charset.defaultCharset();
        }
        catch (final IllegalCharsetNameException e)
        {
            CAT.ignoreException("Charset name \"" + charsetName +
                                "\" is an illegal charset name.  Charset.defaultCharset()" +
                                " will be used instead.", e);
            charset = Charset.defaultCharset();
        }
        mDecoder = charset.newDecoder();

        // Bytes that are malformed or that cannot be mapped become the decoder's replacement
        // character instead of throwing, so bad encoding never makes getLine fail.
        mDecoder.onMalformedInput(CodingErrorAction.REPLACE);
        mDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    /**
     * Sets the file-pointer offset, measured from the beginning of this
     * file, at which the next read occurs.
     *
     * @param      position   the offset position, measured in bytes from the
     *                   beginning of the file, at which to set the file
     *                   pointer.
     * @exception  IOException  if <code>position</code> is less than
     *                          <code>0</code> or if an I/O error occurs.
     */
    public void seek(final long position) throws IOException
    {
        if (position < 0)
        {
            throw new IOException("Attempted to seek to position " +
                                  position + ". position cannot be < 0.");
        }

        // check if the given position is the start of a char inside the buffer
        final int bufferPosition = getBufferIndex(position);
        // With one byte per char, suppose 8192 chars were read from offset 0. Then seek(8000)
        // gives 8000, which is inside the buffer, and the pointer moves to 8000. seek(9000) gives
        // -1, which is outside, and the file itself is moved.
        if (bufferPosition < 0)
        {
            // position is outside of the buffer, so move the RandomAccessFile
            // to the new position and reset the buffer
            mRaf.seek(position);
            emptyBuffer();
        }
        else
        {
            // position is inside the buffer, so move the point within the buffer
            mBufferPointer = bufferPosition;
        }
    }

    /**
     * Returns the current offset in this file.
     *
     * @return     the offset from the beginning of the file
     *          at which the next read occurs.
     */
    public long getFilePointer()
    {
        // With one byte per char, after reading 8192 bytes from offset 0 with the pointer at 100,
        // this gives 0 + 100 = 100.
        return mBufferStart + getByteCount(0, mBufferPointer);
    }

    /**
     * Returns the index in mBuffer of the char that starts at the given file offset, or -1 when
     * no char in the buffer starts there. The end of the buffer counts as inside it.
     */
    private int getBufferIndex(final long position)
    {
        long charStart = mBufferStart;
        int index = 0;
        while (charStart < position && index < mNumCharsInBuffer)
        {
            final int next = index +
                    Character.charCount(Character.codePointAt(mBuffer, index, mNumCharsInBuffer));
            charStart += getByteCount(index, next);
            index = next;
        }
        return (charStart == position) ? index : -1;
    }

    /**
     * Returns how many bytes mBuffer[start, end) takes in the file's charset, which is the count
     * it was decoded from unless it holds replacements for malformed bytes.
     */
    private int getByteCount(final int start, final int end)
    {
        return mDecoder.charset().encode(CharBuffer.wrap(mBuffer, start, end - start)).remaining();
    }

    /**
     * Returns the length of this file.
     *
     * @return     the length of this file, measured in bytes.
     */
    public long length()
    {
        return mFile.length();
    }

    /**
     * Returns the time that this file was last modified.
     *
     * @return        the time that the file was last modified, measured
     *             in milliseconds since the epoch (00:00:00 GMT, January 1, 1970)
     */
    public long lastModified()
    {
        return mFile.lastModified();
    }

    /**
     * Closes this file and releases any allocated system resources
     * associated with this stream.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public void close() throws IOException
    {
        mRaf.close();
    }

    /**
     * Returns the next line of text from the file, starting from the
     * current file-pointer position.  The line is decoded using the
     * character set specified in the constructor.
     *
     * @return a line of text, or null if the end of the file has been reached.
     *
     * @exception  IOException  if an I/O error occurs.
     *
     */
    public String getLine() throws IOException
    {
        // if there are no characters left in the buffer, try to fill the
        // buffer.  if the fillBuffer method returns a -1 for the bytesRead
        // then return null because we're at the end of the file
        if (mBufferPointer >= mNumCharsInBuffer &&
            fillBuffer() < 0)
        {
            return null;
        }

        boolean eol = false;
        char[] partialLine = null;
        int numCharsInLine = 0;
        // The line starts wherever the previous line's terminator was consumed.
        int lineStartPos = mBufferPointer;

        while(!eol)
        {
            if (mBufferPointer >= mNumCharsInBuffer)
            {
                // there are no more characters left in the buffer, so throw
                // the current buffer part of the line onto a partialLine
                // char array, and reset the numCharsInLine and lineStartPos
                // numbers to start looking at the beginning of a newly read
                // buffer, and fill the buffer
                partialLine = getPartialLine(partialLine,
                                             numCharsInLine,
                                             lineStartPos);
                
                numCharsInLine = 0;
                lineStartPos = 0;

                if (fillBuffer() < 0)
                {
                    // we're at the end of the file, so finish building
                    // the line with what we've got
                    break;
                }
            }

            // Only '\n' and '\r' end a line. The terminator is consumed but is never part of the
            // returned line.
            switch(mBuffer[mBufferPointer++])
            {
                // line terminator, so return the line
                case '\n':
                    eol = true;
                    break;
                case '\r':
                    eol = true;
                    // A CR followed directly by an LF counts as one terminator. When the LF is
                    // already in the buffer it is skipped here.
                    if (mBufferPointer < mBuffer.length)
                    {
                        if (mBuffer[mBufferPointer] == '\n')
                        {
                            mBufferPointer++;
                        }
                    }
                    // mBufferPointer == mBuffer.length
                    else
                    {
                        partialLine = getPartialLine(partialLine,
                                                     numCharsInLine,
                                                     lineStartPos);

                        // we need to see if there's a linefeed immediately
                        // following this carriage return.  If there is, skip
                        // it so that we don't return a blank line after
                        // this line
                        numCharsInLine = 0;
                        lineStartPos = 0;

                        if (fillBuffer() >= 0 )
                        {
                            if (mBuffer[mBufferPointer] == '\n')
                            {
                                mBufferPointer++;
                            }
                        }
                    }
                    break;
                default:
                    numCharsInLine++;
            }
        }

        // No refill happened while this line was read, so the line is a slice of the current
        // buffer.
        if (partialLine == null)
        {
            return new String(mBuffer,
                              lineStartPos,
                              numCharsInLine);
        }
        else
        {
            final char[] line = new char[partialLine.length + numCharsInLine];
            System.arraycopy(partialLine, 0, line, 0, partialLine.length);

            System.arraycopy(mBuffer,
                             lineStartPos,
                             line,
                             partialLine.length,
                             numCharsInLine);

            return new String(line);
        }
    }

    /**
     * Returns a new array holding the earlier partial line followed by
     * mBuffer[partialLineStartPos, +partialLineLength). The array passed in is never changed, and
     * a null array starts a new one.
     */
    private char[] getPartialLine(char[] partialLine,
                                    final int partialLineLength,
                                    final int partialLineStartPos)
    {
        int oldPartialLineLength = 0;
        if (partialLine != null)
        {
            final char[] oldPartialLine = partialLine;
            partialLine = new char[oldPartialLine.length +
                    partialLineLength];
            System.arraycopy(oldPartialLine,
                             0,
                             partialLine,
                             0,
                             oldPartialLine.length);

            oldPartialLineLength = oldPartialLine.length;
        }
        else
        {
            partialLine = new char[partialLineLength];
        }

       System.arraycopy(mBuffer,
                        partialLineStartPos,
                        partialLine,
                        oldPartialLineLength,
                        partialLineLength);

        return partialLine;
    }

    /**
     * Reads the next chunk and replaces mBuffer with its decoded chars. It returns the byte count
     * from the file, or -1 at the end of the file.
     */
    private int fillBuffer() throws IOException
    {
        // New bytes go after the ones kept from the last call, so a character split across two
        // reads is decoded whole.
        final int bytesRead =
                mRaf.read(mRawBytes,
                          mNumRawBytes,
                          mRawBytes.length - mNumRawBytes);

        final boolean endOfInput = bytesRead == -1;

        final ByteBuffer decoderInput =
                ByteBuffer.wrap(mRawBytes,
                                0,
                                mNumRawBytes +
                                (endOfInput ? 0 : bytesRead));

        final char[] previousBuffer = mBuffer;
        mBuffer = new char[0];
        // Resetting the decoder is possible because incomplete input is kept in mRawBytes, not
        // inside the decoder.
        mDecoder.reset();

        int numChars = decoderLoop(decoderInput, endOfInput, true);

        // At the end of input the decoder is flushed so that no pending output is lost.
        if (endOfInput)
        {
           numChars += decoderLoop(null, endOfInput, false);
        }

        // At the end of input the position, the buffer, the char count and the pointer keep their
        // previous values.
        if (bytesRead != -1)
        {
            // The bytes kept from the last call were read before this chunk.
            mBufferStart = mRafPosition - mNumRawBytes;
            mRafPosition += bytesRead;
            mNumCharsInBuffer = numChars;
            mBufferPointer = 0;
        }
        else
        {
            mBuffer = previousBuffer;
        }

        // keep undecoded trailing bytes for the next read
        mNumRawBytes = decoderInput.remaining();
        if (decoderInput.hasRemaining())
        {
            decoderInput.get(mRawBytes, 0, mNumRawBytes);
        }

        return bytesRead;
    }

    /**
     * Decodes, or flushes when decode is false, in rounds of at most mBufferSize chars, appending
     * each round to mBuffer. An overflow only ends a round, so one call can yield more chars than
     * mBufferSize.
     */
    private int decoderLoop(final ByteBuffer decoderInput,
                            final boolean endOfInput,
                            final boolean decode)
    {
        final CharBuffer decoderOutput = CharBuffer.allocate(mBufferSize);
        int numChars = 0;
        CoderResult result;

        do
        {
            // The output buffer is reused each round. Its limit stays at capacity, so each round
            // can fill all of it.
            decoderOutput.position(0);

            if (decode)
            {
                result = mDecoder.decode(decoderInput, decoderOutput, endOfInput);
            }
            else
            {
                result = mDecoder.flush(decoderOutput);
            }

            // position() is the number of chars this round produced.
            numChars += decoderOutput.position();

            final char[] oldBuffer = mBuffer;
            mBuffer = new char[oldBuffer.length + decoderOutput.position()];
            System.arraycopy(oldBuffer, 0, mBuffer, 0, oldBuffer.length);

            System.arraycopy(decoderOutput.array(),
                             0,
                             mBuffer,
                             oldBuffer.length,
                             decoderOutput.position());
        } while(result.isOverflow());

        return numChars;
    }

    /**
     * Takes the file pointer again so that getFilePointer and seek measure from the new spot.
     */
    private void emptyBuffer() throws IOException
    {
         mNumCharsInBuffer = 0;
         mBufferPointer = 0;
         mNumRawBytes = 0;
         mRafPosition = mRaf.getFilePointer();
         mBufferStart = mRafPosition;
    }
}

package com.raldaro.common.installer;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CollectionUtils;
import com.raldaro.common.util.CommonFileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * High-level input stream class that sequentially combines the input from an
 * extractor and an arbitrary number of archive files, followed by a table of
 * contents.  The format is as follows:
 *
 * <pre>
 *   extractor source
 *   archive file
 *   archive file
 *   ...
 *   archive file
 *   toc entry: byte offset of first archive file
 *   toc entry: byte offset of second archive file
 *   ...
 *   toc entry: byte offset of nth archive file
 *   zero to mark end of toc
 *   version number
 *   byte offset of the table of contents
 *   eof marker
 * </pre>
 *
 */
public class InstallerInputStream extends InputStream
{
    private static final LogCategory  CAT                    = LogCategory.getInstance(InstallerInputStream.class);
    /**
     * Marks the end of the archive offsets in the table of contents.
     */
    private static final         long END_OF_TABLE_OF_CONTENTS = 0L;
    /**
     * Fixed marker written as the last entry of the stream, so that a reader
     * can tell whether it has received the whole file.
     *
     */
    private static final         long END_OF_FILE_MARKER  = 0xdeadbeefdeadbeefL;
    /**
     * Version tag of the table of contents written by this InputStream.
     *
     */
    private static final         long VERSION_NUMBER      = 2L;

    private transient InputStream                mCurrentStream;

    private       ByteBuffer              mArchiveOffsets;

    private final LinkedList<InputStream> mInputStreams;

    private long mBytesReturned = 0L;

    /**
     * @param extractor the File of the extractor
     * @param archives the archive Files from which InputStreams should be created
     */
    public InstallerInputStream(final File extractor, final File... archives)
            throws FileNotFoundException
    {
        // The extractor File is opened by the same helper call as the archives, and the first
        // element of the list holds the extractor's stream.
        this(makeInputStreams(prepend(extractor, archives)));
    }

    private InstallerInputStream(final List<InputStream> streams)
    {
        this(streams.get(0), streams.subList(1, streams.size()));
    }

    private static File[] prepend(final File first, final File... rest)
    {
        final File[] all = new File[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    /**
     * @param extractor the stream of the extractor
     * @param archives the archive Files from which InputStreams should be created
     */
    public InstallerInputStream(final InputStream extractor, final File... archives)
            throws FileNotFoundException
    {
        this(extractor, makeInputStreams(archives));
    }

    /**
     * @param archives a list of pre-made InputStreams, must extend past the last
     *                 call to read()!
     */

    public InstallerInputStream(final InputStream extractor, final List<InputStream> archives)
    {
        mCurrentStream = extractor;
        // The list is copied so that poll() in read() consumes this object's own list, not the
        // caller's.
        mInputStreams = new LinkedList<InputStream>(archives);
        // Sized up front for one 8-byte offset per archive plus four trailing longs. For 3
        // archives that is 3*8 + 4*8 = 56 bytes. The putLong calls in read() fill it in order,
        // big-endian by ByteBuffer default.
        mArchiveOffsets = ByteBuffer.allocate(
                archives.size() * (Long.SIZE / Byte.SIZE) +
                (Long.SIZE / Byte.SIZE) + // end of archives marker
                (Long.SIZE / Byte.SIZE) + // version
                (Long.SIZE / Byte.SIZE) + // offset of the table of contents
                (Long.SIZE / Byte.SIZE)); // end of file marker

    }

    @Override
    public int available() throws IOException
    {
        int available = 0;
        if (mCurrentStream != null)
        {
            available += mCurrentStream.available();
        }
        for (final InputStream is : mInputStreams)
        {
            available += is.available();
        }
        // the table of contents has not been handed out yet
        if (mArchiveOffsets != null)
        {
            // The whole table size is counted here, even though the table is only filled in as
            // each archive begins.
            available += mArchiveOffsets.capacity();
        }
        return available;
    }

    @Override
    public int read() throws IOException
    {
        final byte[] buffer = new byte[1];
        if (read(buffer, 0, 1) == -1)
        {
            return -1;
        }
        // The mask gives 0..255, so a data byte of 0xFF is not taken for the end-of-stream value
        // -1.
        return buffer[0] & 0xFF;
    }

    @Override
    public int read(final byte[] b, final int off, final int len)
            throws IOException
    {
        if (mCurrentStream == null)
        {
            return -1;
        }

        int read;
        // A return of 0 is passed through. Only -1 moves on to the next stream.
        while ((read = mCurrentStream.read(b, off, len)) == -1)
        {
            CommonFileUtil.close(mCurrentStream);
            mCurrentStream = null;

            if (mInputStreams.isEmpty())
            {
                // A null table means it was already handed out as the last stream, so the whole
                // installer has been returned.
                if (mArchiveOffsets == null)
                {
                    //Last write using read, at end of stream so return -1
                    CAT.debug("Finished writing " + mBytesReturned + " byte long installer");
                    return -1;
                }

                //First time we exhaust the final archive
                //Write out the table of contents
                CAT.log("addingToc", new Object[]{String.valueOf(mBytesReturned)});
                mArchiveOffsets.putLong(END_OF_TABLE_OF_CONTENTS);
                mArchiveOffsets.putLong(VERSION_NUMBER);
                // At this point the total equals the extractor plus all archives, which is exactly
                // where the table starts.
                mArchiveOffsets.putLong(mBytesReturned);
                mArchiveOffsets.putLong(END_OF_FILE_MARKER);
                mCurrentStream = new ByteArrayInputStream(mArchiveOffsets.array());
                // Cleared so that the next exhaustion ends the stream instead of writing the table
                // again.
                mArchiveOffsets = null;
            }
            else
            {
                CAT.log("addingArchive", new Object[]{String.valueOf(mBytesReturned)});
                // Recorded before switching streams, so each entry is the byte offset where that
                // archive starts. With a 1000-byte extractor, the first entry is 1000.
                mArchiveOffsets.putLong(mBytesReturned);
                mCurrentStream = mInputStreams.poll();
            }
        }
        // Every byte handed out is counted here, and all the table offsets depend on this total.
        mBytesReturned += read;

        return read;
    }

    @Override
    public void close() throws IOException
    {
        CommonFileUtil.close(mCurrentStream);
        for (final InputStream is : mInputStreams)
        {
            CommonFileUtil.close(is);
        }
    }


    private static List<InputStream> makeInputStreams(final File... files)
            throws FileNotFoundException
    {
        final List<InputStream> out = CollectionUtils.newArrayList();
        try
        {
            for (final File f : files)
            {
                CAT.log("addingFile", new Object[]{f.getAbsolutePath()});
                out.add(new FileInputStream(f));
            }
        }
        catch (final FileNotFoundException e)
        {
            // Streams opened before the missing file are closed before the exception propagates.
            for (final InputStream is : out)
            {
                CommonFileUtil.close(is);
            }
            throw e;
        }
        return out;
    }

}

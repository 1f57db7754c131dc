package com.raldaro.common.launcher.runner;

import com.raldaro.common.log.LogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class implements replicates an InputStream which is used to read std{out/err} to
 * a client caller.
 */
class MultiplexInputStream extends InputStream
{
    /**
     * The category into which all log messages will be sent.
     */
    private static final LogCategory CAT = LogCategory.getInstance(MultiplexInputStream.class);

    /**
     * The reference to the underlying component that reads data from the
     * multiplexed input stream.
     */
    private final InputMultiplexer mMultiplex;

    /**
     * The index into the streams map of the underlying multiplexer.
     */
    private final Integer mIndex;

    /**
     * Flag indicating if the stream is closed.
     */
    private final AtomicBoolean mIsClosed = new AtomicBoolean(false);

    /**
     * The number of times this input stream must be closed. The stream is only
     * truly closed when the it's referenceCounts <= 0.
     */
    private int mRefCounts;

    /**
     * The channel that data will be written to by the {@link InputMultiplexer}.
     */
    private final Pipe.SinkChannel mSink;

    /**
     * The channel that data will be read from by the client of the stream.
     */
    private final Pipe.SourceChannel mSource;

    /**
     * The default size of the multiplexed stream buffer. This is the default size
     * which is used if not overridden by the system property
     * <pre>
     * com.raldaro.common.runner.multiplex_buffer_size
     * </pre>
     * This can be altered without any fear of consequences as if data arrives
     * too quickly for it to be written to the plex stream, then the multiplex
     * stream will block the streaming thread.
     */
    private final static int BUFFER_SIZE = Integer.getInteger("com.raldaro.common.runner.multiplex_buffer_size", 1024);

    /**
     * Buffer used to read data from the input channel from the remote agent.
     */
    private final ByteBuffer mBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

    /**
     * Private per instance buffer used in the implementation of the {@link #read()} method.
     */
    private final ByteBuffer mSingleByteBuffer = ByteBuffer.allocate(1);

    /**
     * Creates a new multiplexed input stream that pipes data through a {@link java.nio.channels.Pipe}.
     *
     * @param   inputMultiplexer    the actual multiplexer that has created this stream and which coordinates with other streams.
     * @param   index               the index of this stream... {@code 0} is STDOUT/non-multiplexed and {@code 1} is multiplexed STDERR.
     * @param   refCounts           the number of successful invocations of the {@link #close()} method required to actually close the stream.
     * @throws  IOException         if there is a problem creating the intermediate {@link java.nio.channels.Pipe}.
     */
    MultiplexInputStream(InputMultiplexer inputMultiplexer, Integer index, int refCounts) throws IOException
    {
        // The pipe separates the dispatcher thread, which writes to mSink, from the client thread,
        // which reads mSource.
        mMultiplex = inputMultiplexer;
        mIndex = index;
        Pipe pipe = Pipe.open();
        mSink = pipe.sink();
        mSource = pipe.source();
        mRefCounts = refCounts;
    }

    /**
     * The dispatcher has detected data is available for the stream and thus writes it to the sink. This
     * method does not return until it has all of the data required.
     *
     * @param length    the number of bytes that must be read for the current section.
     * @param channel   the source of input data.
     * @return  {@code true} if more data is expected and {@code false} if the channel
     *          has been closed.
     * @throws  IOException if there is an issue reading data from the channel.
     */
    boolean receiveData(int length, ScatteringByteChannel channel) throws IOException
    {
        // Synchronised on the sink so closeInternal cannot close it part way through a frame.
        synchronized (mSink)
        {
            mBuffer.clear();
            // The limit keeps a read inside this frame. For example, length 300 with a 1024-byte
            // buffer reads at most 300, so the next header stays in the channel.
            limitBufferSize(mBuffer, length);

            int total = 0;
            int numRead = channel.read(mBuffer);

            if (numRead == -1)
            {
                return false;
            }

            do
            {
                // Returns true once the whole frame has been passed on. With length 3000 and a
                // 1024-byte buffer that takes at least reads of 1024, 1024 and 952.
                if (numRead == -1 || total >= length)
                {
                    return true;
                }

                mBuffer.flip();

                // If the sink is already closed, the bytes are still consumed and dropped, keeping
                // the channel aligned on the next header.
                if (mSink.isOpen())
                {
                    try
                    {
                        int numWritten = mSink.write(mBuffer);
                        // A pipe write may accept fewer bytes than offered, so it repeats until all
                        // numRead bytes are written.
                        while (numWritten < numRead)
                        {
                            numWritten += mSink.write(mBuffer);
                        }
                    }
                    catch (ClosedChannelException cce)
                    {
                        // The reader closed the stream during the write; the rest of the frame is
                        // dropped like the bytes that arrive for a closed sink.
                        CAT.ignoreException("Stream closed by its reader while data was written", cce);
                    }
                }

                total += numRead;

                // Bytes not written (the sink is closed) are dropped here. The limit is cut back to
                // what remains of the frame so the next read cannot run into the following header.
                mBuffer.clear();
                limitBufferSize(mBuffer, length - total);

                numRead = channel.read(mBuffer);
            }
            while (numRead != -1);

            return false;
        }
    }

    /**
     * Adjusts the limit to ensure that it does not extend beyond the stated length.
     *
     * @param buffer    the buffer for which the limit may need adjustment.
     * @param length    the maximum number of bytes that may be written to the buffer.
     */
    private void limitBufferSize(ByteBuffer buffer, int length)
    {
        // For example, with capacity 1024, length 300 gives limit 300 and length 5000 gives 1024.
        if (length < buffer.capacity())
        {
            buffer.limit(length);
        }
        else
        {
            buffer.limit(buffer.capacity());
        }
    }

    /**
     * Reads directly into the passed in <b>dst</b> buffer, unlike the normal
     * {@link java.io.InputStream} methods which pull the content into another buffer
     * and then copy to the target.
     *
     * @param dst   the buffer to read into.
     * @return  the number of bytes read or {@code -1} at the end of the stream.
     * @throws IOException if the read fails.
     */
    public int read(ByteBuffer dst) throws IOException
    {
        return safeRead(dst);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized int read() throws IOException
    {
        // Synchronised because every call shares mSingleByteBuffer.
        mSingleByteBuffer.clear();
        int numRead = safeRead(mSingleByteBuffer);

        if (numRead == -1)
        {
            return -1;
        }
        else
        {
            mSingleByteBuffer.flip();
            // Masking gives 0 to 255, so -1 is returned only at end of stream.
            return (mSingleByteBuffer.get() & 0xFF);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int read(byte[] b) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.wrap(b);
        return safeRead(buffer);
    }

    /** {@inheritDoc} */
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
        return safeRead(buffer);
    }

    /** {@inheritDoc} */
    @Override
    public long skip(long n) throws IOException
    {
        // skip never skips and available always reports 0; callers must read, which blocks until
        // data or EOF.
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public int available() throws IOException
    {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void mark(int readlimit)
    {
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void reset() throws IOException
    {
    }

    /** {@inheritDoc} */
    public boolean markSupported()
    {
        return false;
    }

    /**
     * This method is equivalent to {@link java.nio.channels.ReadableByteChannel#read(java.nio.ByteBuffer)} on the {@link #mSource}
     * except that it will return -1 rather than an exception when the {@link #mSource} has been closed part way
     * through the read operation.
     * @param buffer    the buffer to read into.
     * @return  the number of bytes read or {@code -1} at the end of the stream.
     * @throws IOException if the read fails.
     */
    private int safeRead(ByteBuffer buffer) throws IOException
    {
        int result = -1;
        // A source closed earlier reads as end of stream, never as ClosedChannelException.
        if (mSource.isOpen())
        {
            try
            {
                result = mSource.read(buffer);

                // The source is closed at the first EOF so later reads return -1 without touching
                // the pipe.
                if (result == -1 && mSource.isOpen())
                {
                    mSource.close();
                }
            }
            catch (AsynchronousCloseException ace)
            {
                // the source channel has been closed by another thread
                CAT.ignoreException("Ignored as another thread wants the stream to be EOF", ace);
                result = -1;
            }
        }

        return result;
    }

    /**
     * The multiplexer will invoke this method at the end of the stream. This will
     * cause the sink (internal input pipe, the other end of which is the {@link #mSource} that
     * is connected to the process std out/err) to be closed, and notifies the multiplexer.
     */
    void closeInternal() throws IOException
    {
        // Shares the sink lock with receiveData, so the sink closes between frames, not mid-write;
        // the reader then drains what is left and sees EOF.
        synchronized (mSink)
        {
            mSink.close();
        }

        // Tells the multiplexer, which cancels its socket registration once no streams remain.
        mMultiplex.streamClosed(mIndex);
    }

    /**
     * Closes the stream of multiplexed data. In actuality the only time that this will
     * actually close the stream is when it is closed {@code mRefCounts} number of times.
     * @throws IOException shouldn't be thrown.
     */
    @Override
    public void close() throws IOException
    {
        // Each call decrements until the stream is closed; mIsClosed makes every later call return
        // without decrementing.
        if (mIsClosed.get() == false)
        {
            mRefCounts -= 1;

            // Only when the count reaches zero are the sink and source closed, after which the
            // reader sees EOF.
            if (mRefCounts <= 0 && mIsClosed.getAndSet(true) == false)
            {
                // InputStream.close itself does nothing.
                super.close();

                // Not under the sink lock: receiveData holds it while blocked on a full pipe, which
                // only this reader could drain. A write cut off here is dropped in receiveData.
                if (mSink.isOpen())
                {
                    mSink.close();
                }

                mSource.close();
            }
        }
    }

    /**
     * Prints a {@link String} representation of this instance. This includes the parent multiplexer as well as
     * the index of this stream.
     *
     * @return  the {@link String} represntation of this object.
     */
    @Override
    public String toString()
    {
        return "MultiplexInputStream [multiplexer: " + mMultiplex + ", index " + mIndex + "]";
    }

    /**
     * Registers the source side of the pipe with the given selector.
     */
    public SelectionKey register(Selector sel, int ops, Object att) throws ClosedChannelException
    {
        // These three expose the source channel so a client can wait with a selector instead of
        // blocking reads.
        return mSource.register(sel, ops, att);
    }

    /**
     * Retrieves the valid operations of the source side of the pipe.
     */
    public int validOps()
    {
        return mSource.validOps();
    }

    /**
     * Sets the blocking mode of the source side of the pipe.
     */
    public void configureBlocking(boolean b) throws IOException
    {
        mSource.configureBlocking(b);
    }
}

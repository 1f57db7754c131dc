package com.raldaro.common.launcher.runner;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The multiplexer serves up one input stream as the stderr and another as
 * stdout. This takes in the stream from the remote process and unraffles
 * the signals by parsing the stream and redirecting the simulated std{out|err}
 * down avenues that can be exercised by the caller.
 */
class InputMultiplexer
{
    /**
     * The category into which all log messages will be sent.
     */
    private static final LogCategory CAT = LogCategory.getInstance(InputMultiplexer.class);

    /**
     * Collection of individual streams which this multiplexer handles.
     */
    private final Map<Integer, MultiplexInputStream> mStreams = new HashMap<Integer, MultiplexInputStream>(2);

    /**
     * Index which uniquely identifies the stdout stream.
     */
    private final Integer STDOUT = 0;

    /**
     * Index which uniquely identifies the stderr stream.
     */
    private final Integer STDERR = 1;

    /**
     * The key against which the multiplexer registered with the input dispatcher.
     */
    private final SelectionKey mSelectionKey;

    /**
     * Flags indicating if the multiplexer is to act as a multiplexer. If this is
     * {@code false}, the multiplexer still decodes the stream for std{out|err} but
     * only a single stream is created. It implies that stderr is redirected to stdout
     * on the remote side.
     */
    private final boolean mIsMultiplexed;

    /**
     * A reference to the socket over which this multiplexer is communicating.
     */
    private final SocketChannel mRemoteConnection;

    /**
     * Buffer aimed at parsing the protocol from the remote host for the multiplexed
     * stream. All usages are protected by external locks so that this need not be
     * threadsafe.
     */
    private final ByteBuffer mProtocolBuffer = ByteBuffer.allocateDirect(5);

    /**
     * Set by {@link #closeAll()}; a stream asked for after that is created at its end.
     */
    private boolean mIsClosed;

    /**
     * Creates a new multiplexed stream pump on top of the underlying socket.
     * @param   remoteConnection    the connection to the remote runner process.
     * @param   isMultiplexed       if {@code true} this is a multiplexed stream
     * @throws  ClosedChannelException  if the socket cannot be registered with the selector
     */
    InputMultiplexer(SocketChannel remoteConnection, boolean isMultiplexed) throws ClosedChannelException
    {
        mRemoteConnection = remoteConnection;
        mIsMultiplexed = isMultiplexed;

        // Registration and the cancel in shutdown both hold this object's monitor.
        synchronized (this)
        {
            mSelectionKey = InputMultiplexerDispatcher.getInstance().register(mRemoteConnection, this);
        }
    }

    /**
     * Callback from the {@link InputMultiplexerDispatcher} that more data is ready to be
     * read from the channel. This will dispatch the data to the appropriate stream based
     * on the meta data located in the byte stream.
     * @param channel   the source of the data.
     * @return  {@code true} if more data is required to allow processing and {@code false}
     *          if the end of the stream was encountered.
     * @throws  IOException if there are any read errors on the channel
     */
    boolean onInput(ScatteringByteChannel channel) throws IOException
    {
        // Each frame starts with a 5-byte header: a one-byte stream index, then a 4-byte
        // big-endian length. For example, 01 00 00 00 10 means 16 bytes for stderr.
        mProtocolBuffer.clear();

        // Reads repeat until all 5 header bytes are in, since one read may return only part of
        // them.
        while (mProtocolBuffer.hasRemaining())
        {
            try
            {
                if (channel.read(mProtocolBuffer) == -1)
                {
                    return false;
                }
            }
            catch (IOException ioe)
            {
                // A reset socket shows up as an exception rather than -1; matching it lets the
                // stream end quietly like a normal EOF.
                if (isClientClosedException(ioe))
                {
                    CAT.ignoreException("Socket closed by remote runner; treating failed read as EOF", ioe);
                    return false;
                }
                else
                {
                    throw ioe;
                }
            }
        }

        mProtocolBuffer.flip();
        int streamIndex = mProtocolBuffer.get();
        // Only index 0 (stdout) and 1 (stderr) pass; a higher value throws, and the dispatcher
        // then closes this multiplexer.
        if (streamIndex > STDERR.intValue())
        {
            throw new IOException("Stream index " + streamIndex + " is not supported");
        }

        MultiplexInputStream is = getStream(streamIndex);
        int length = mProtocolBuffer.getInt();

        // A zero or negative length carries no payload, so the next header follows at once.
        if (length > 0)
        {
            return is.receiveData(length, channel);
        }
        return true;
    }

    /**
     * Retrieves the stream matching the given index. If the stream does not
     * already exist, a new one will be created.
     * @param index the index into the map of streams.
     * @return the stream.
     * @throws IOException  if there's a problem creating the stream
     */
    private MultiplexInputStream getStream(Integer index) throws IOException
    {
        // Without multiplexing every index maps to stdout, so stderr frames and getStdErr both
        // reach the single stdout stream.
        if (mIsMultiplexed == false)
        {
            index = STDOUT;
        }

        synchronized (mStreams)
        {
            MultiplexInputStream is = mStreams.get(index);
            if (is == null)
            {
                // The non-multiplexed stream is handed out for both stdout and stderr, so it is
                // created needing 2 closes; each multiplexed stream needs 1.
                CAT.debug("Created multiplex input stream for index " + index);
                is = new MultiplexInputStream(this, index, ((mIsMultiplexed) ? 1 : 2));
                mStreams.put(index, is);
                if (mIsClosed)
                {
                    is.closeInternal();
                }
            }
            return is;
        }
    }

    /**
     * Retrieves the stdout stream for output from the remote process.
     * @return the stream.
     * @throws IOException if there's a problem creating the stream
     */
    MultiplexInputStream getStdOut() throws IOException
    {
        return getStream(STDOUT);
    }

    /**
     * Retrieves the stderr stream for output from the remote process.
     * @return the stream.
     * @throws IOException if there's a problem creating the stream
     */
    MultiplexInputStream getStdErr() throws IOException
    {
        return getStream(STDERR);
    }

    /**
     * Removes a closed stream; once no streams remain the dispatcher registration is cancelled.
     * @param streamIndex   the index of the stream that was closed.
     */
    protected void streamClosed(Integer streamIndex)
    {
        synchronized (mStreams)
        {
            mStreams.remove(streamIndex);
            // Once the last stream is removed, the selection key is cancelled and the dispatcher
            // stops delivering data for this socket.
            if (mStreams.size() == 0)
            {
                shutdown();
            }
        }
    }

    private void shutdown()
    {
        synchronized (this)
        {
            mSelectionKey.cancel();
        }
    }

    /**
     * Closes all streams of the multiplexer and stops listening to requests from
     * the remote side.
     */
    void closeAll()
    {
        // Iterates over a copy because closeInternal calls streamClosed, which removes entries
        // from mStreams during the loop.
        Set<MultiplexInputStream> streams;
        synchronized (mStreams)
        {
            mIsClosed = true;
            streams = new HashSet<MultiplexInputStream>(mStreams.values());
        }

        for (MultiplexInputStream is : streams)
        {
            try
            {
                is.closeInternal();
            }
            catch (IOException e)
            {
                CAT.ignoreException("Exceptions generated when shuuting down a multiplex stream are ignored", e);
            }
        }

        // The socket is closed last, whatever happened while closing the individual streams.
        CommonFileUtil.close(mRemoteConnection);
    }

    /**
     * Test to see if the specified exception ({@link java.io.IOException} or any of it's subclasses
     * corresponds to a socket closed by the remote side of the socket.
     *
     * @param   e   the exception to be inspected.
     * @return  {@code true} if the exception indicates that the peer has closed the socket and {@code false} otherwise.
     */
    private boolean isClientClosedException(Exception e)
    {
        String message = e.getMessage();

        // An exception without a message is never treated as a remote close, so onInput rethrows
        // it.
        if (message == null)
        {
            return false;
        }
        else
        {
            // Each keyword is matched as a substring of the message; the first match is enough.
            final String[] keywords =
                    {
                        "reset by peer", // Linux/Unix
                        "forcibly closed by the remote host", // Windows
                        "aborted by the software in your host machine" // Windows
                    };
            for (int i = 0; i < keywords.length; i++)
            {
                if (message.indexOf(keywords[i]) != -1)
                {
                    return true;
                }
            }

            return false;
        }
    }
}

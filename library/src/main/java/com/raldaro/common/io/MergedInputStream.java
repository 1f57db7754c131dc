package com.raldaro.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * One stream of a child process's stdout and stderr. A thread drains each of the two at once, so
 * the child never blocks on a full pipe; their chunks are handed out in the order they arrive.
 * The stream ends when both have ended.
 */
public class MergedInputStream extends InputStream
{
    private final InputStream mOut;
    private final InputStream mErr;

    /** byte[] chunks read from either stream and not yet handed out */
    private final LinkedList  mChunks   = new LinkedList();
    private       int         mChunkPos = 0;
    private       int         mOpen     = 2;
    private       IOException mError    = null;

    public MergedInputStream(final InputStream out, final InputStream err)
    {
        mOut = out;
        mErr = err;
        startDrain(out, "stdout");
        startDrain(err, "stderr");
    }

    private void startDrain(final InputStream in, final String name)
    {
        final Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                drain(in);
            }
        }, "MergedInputStream " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void drain(final InputStream in)
    {
        final byte[] buffer = new byte[1024];
        int n;
        try
        {
            while ((n = in.read(buffer)) != -1)
            {
                final byte[] chunk = new byte[n];
                System.arraycopy(buffer, 0, chunk, 0, n);
                synchronized (this)
                {
                    mChunks.addLast(chunk);
                    notifyAll();
                }
            }
        }
        catch (final IOException e)
        {
            synchronized (this)
            {
                mError = e;
            }
        }
        finally
        {
            synchronized (this)
            {
                mOpen--;
                notifyAll();
            }
        }
    }

    public int read() throws IOException
    {
        final byte[] b = new byte[1];
        if (read(b, 0, 1) == -1)
        {
            return -1;
        }
        return b[0] & 0xFF;
    }

    /**
     * Blocks until data arrives or both streams have ended. A read error of either stream is
     * thrown once everything read before it has been handed out.
     */
    public synchronized int read(final byte[] b, final int off, final int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        while (mChunks.isEmpty() && mOpen > 0)
        {
            try
            {
                wait();
            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for process output");
            }
        }
        if (mChunks.isEmpty())
        {
            if (mError != null)
            {
                final IOException error = mError;
                mError = null;
                throw error;
            }
            return -1;
        }
        int count = 0;
        while (count < len && !mChunks.isEmpty())
        {
            final byte[] chunk = (byte[]) mChunks.getFirst();
            final int n = Math.min(len - count, chunk.length - mChunkPos);
            System.arraycopy(chunk, mChunkPos, b, off + count, n);
            count += n;
            mChunkPos += n;
            if (mChunkPos == chunk.length)
            {
                mChunks.removeFirst();
                mChunkPos = 0;
            }
        }
        return count;
    }

    /**
     * Closes both streams, which ends the draining threads.
     */
    public void close() throws IOException
    {
        try
        {
            mOut.close();
        }
        finally
        {
            mErr.close();
        }
    }
}

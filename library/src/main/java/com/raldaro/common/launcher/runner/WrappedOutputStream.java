package com.raldaro.common.launcher.runner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Output stream over a non-blocking socket channel.  When the channel cannot accept more data, a selector is
 * used to wait for it to become writable.  If it does not become writable within the timeout period, an
 * exception is thrown.
 *
 */
class WrappedOutputStream extends OutputStream {
	/** the socket channel over which the messages will be sent */
	private final SocketChannel mSocket;
	
	/** the delay before giving up on the output stream */
	private final long mTimeout;
	
	/** true once the stream has been shut down */
	private boolean mIsShutdown;
	
	/** a byte-array to cache the bytes passed to the write method */
	private byte[] mCachedIntArray;
	
	/**
	 * Creates a new instance, wrapping the specified socket channel
	 * @param s the channel to be wrapped
	 * @throws IOException declared for callers; not thrown by this constructor
	 */
	WrappedOutputStream(final SocketChannel s) throws IOException {
		// Timeout in milliseconds from a system property, default 60000; it goes to
		// Selector.select, where 0 means wait without limit and a negative value throws
		// IllegalArgumentException.
		mTimeout = Long.getLong("com.raldaro.common.runner.write_timeout", 60000).longValue();
		mIsShutdown = false;
		mCachedIntArray = null;
		mSocket = s;
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public synchronized void write(final int b) throws IOException {
		// Write the byte into the first element of array . Create one on demand
		if (mCachedIntArray == null)
			mCachedIntArray = new byte[1];
		// The one-byte array is reused; write(int) being synchronized keeps concurrent callers
		// from overwriting it.
		mCachedIntArray[0] = (byte) b;
		this.write(mCachedIntArray);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public synchronized void write(final byte[] b , final int off, final int len) throws IOException {
		// Handle zero and illegal arguments
		if ((off < 0) || (off > b.length) || (len < 0) ||
				((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		
		// Wrap the array in a buffer and loop until it is empty
		final ByteBuffer buf = ByteBuffer.wrap(b, off, len);
		// A single channel write may send only part of the buffer, so this loops until every byte
		// is sent or an exception ends it.
		while (buf.hasRemaining()) {
			try {
				if (write(buf) < 0) {
					throw new IOException("The stream is closed");
				}
			} catch (final IOException e) {
				// on failure after a partial write, close the stream
				if (buf.position() > off) {
					close();
				}
				throw e;
			}
		}
	}
	
	/**
	 * Marks the stream as shut down and shuts down the output side of the socket.
	 * Later calls do nothing.
	 */
	@Override
	public synchronized void close() throws IOException {
		if (!mIsShutdown) {
			mIsShutdown = true;
			if (!mSocket.socket().isOutputShutdown()) {
				// Only the output half is shut down, so the shared channel stays open for reading.
				mSocket.socket().shutdownOutput();
			}
		}
	}

	/**
	 * Writes bytes from the given buffer to the channel, waiting for the
	 * channel to become writable if needed.
	 *
	 * @param buf the buffer containing data to write
	 * @return the number of bytes written, or -1 if the stream has been shut down
	 * @throws IOException Signals if there is an I/O error
	 */
	private int write(final ByteBuffer buf) throws IOException {
		if (!buf.hasRemaining()) {
			throw new IllegalArgumentException("Buffer has no data left.");
		}

		while (buf.hasRemaining()) {
			// Stop if the stream has been shut down
			if (mIsShutdown) {
				return -1;
			}
			
			// Just try to do the write
			try {
				// On a non-blocking channel write returns 0 when the send buffer is full; only
				// then does the code wait for the channel to become writable.
				final int n = mSocket.write(buf);
				if (n != 0) {
					return n;
				}
			} catch (final IOException e) {
				// If the channel is no longer open at this point, then
				// the corresponding close() was called from elsewhere, so
				// make note of it.
				if (!mSocket.isOpen()) {
					mIsShutdown = true;
				}
				throw e;
			}

			// Get ready to wait
			int count = 0;
			Selector selector = null;
			try {
				// A fresh selector is opened for each wait; closing it in the finally cancels the
				// registration even when select throws.
				selector = Selector.open();
				mSocket.register(selector, SelectionKey.OP_WRITE);
				count = selector.select(mTimeout);
			} catch (final IOException ioe) {
				mIsShutdown = true;
				throw ioe;
			} finally {
				if (selector != null) {
					selector.close();
					selector = null;
				}
			}
		
			// The channel did not become writable within the timeout
			if (count == 0) {
				throw new SocketTimeoutException("Timed out waiting for output stream to become writable");
			}
		}
		return 0;
	}
}

package com.obnero.pas.sandbox.antlr;

import java.io.IOException;
import java.io.InputStream;

/**
 * A Stream of Character STate Variables (chars) that can be consumed.
 *
 */
public class ByteBuffer extends InputBuffer {

	/** Wrapped InputStream */
	transient InputStream input;

	/** Create a character state variable object connected to an InputStream */
	public ByteBuffer(InputStream i) {
		super();
		input = i;
	}

	/**
	 * Ensure that the character buffer is sufficiently full with n char lookahead.
	 */
	public void fill(int amount) throws CharStreamException {
		try {
			// syncConsume runs before entries are counted.
			syncConsume();
			// Fill the buffer sufficiently to hold needed characters
			while (queue.nbrEntries < amount + markerOffset) {
				// Append the next character
				queue.append((char)input.read());
			}
		} catch (IOException io) {
			throw new CharStreamIOException(io);
		}
	}
}

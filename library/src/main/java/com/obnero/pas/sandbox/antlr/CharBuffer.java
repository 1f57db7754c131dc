package com.obnero.pas.sandbox.antlr;

import java.io.IOException;
import java.io.Reader;

/**A Stream of Characters that can be consumed.
 */
public class CharBuffer extends InputBuffer {

	/** Wrapped Reader */
	transient Reader input;

	/** Create a character state variable object connected to an Reader */
	public CharBuffer(Reader i) {
		super();
		input = i;
	}

	/**Ensure that the character buffer is sufficiently full with n char lookahead.
	 */
	public void fill(int amount) throws CharStreamException {
		try {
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

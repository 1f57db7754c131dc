package com.raldaro.common.util;

import java.util.BitSet;

import junit.framework.TestCase;

/**
 * Tests {@link FastCharEncoder} for correctness.
 *
 */
public class TestFastCharEncoder extends TestCase {
	
	/**
	 * The string containing the characters that will NOT get encoded, in order.
	 */
	private static final String SAFE_CHARACTER_STRING;
	/**
	 * A bitset encoding the allowed characters, for convenience.
	 */
	private static final BitSet ALLOWED_CHARACTERS = new BitSet(256);
	static {
		//Build the safe character string listed in FastCharEncoder
		StringBuffer sb = new StringBuffer(68); //known fixed size
		// The safe set is the letters, the digits and "-_.*()/;". The buffer grows if the initial
		// size is too small.
		for (char c = 'A'; c <= 'Z'; c++) { sb.append(c); }
		for (char c = 'a'; c <= 'z'; c++) { sb.append(c); }
		for (char c = '0'; c <= '9'; c++) { sb.append(c); }
		sb.append("-_.*()/;");
		SAFE_CHARACTER_STRING = sb.toString();
		
		//Populate the bitset as well
		for (int i = 0; i < SAFE_CHARACTER_STRING.length(); i++) {
			//Safe characters should not get encoded
			ALLOWED_CHARACTERS.set(SAFE_CHARACTER_STRING.charAt(i));
		}
		// '%' and '+' are not safe inputs, yet they appear in encoded output: '+' stands for space
		// and '%' starts an escape. The output check must therefore accept them.
		ALLOWED_CHARACTERS.set('%'); //these are produced for non-allowed characters
		ALLOWED_CHARACTERS.set('+');
	}
	
	
	/**
	 * 1. Ensures that all characters that aren't supposed to get encoded by FastCharEncoder
	 * aren't (and thus encode and decode are identity operations).
	 * 2. Tests that the {@link FastCharEncoder#decode(String)} method is commutative to
	 * the {@link FastCharEncoder#encode(String)} method.
	 */
	public void testSafeCharacters() {
		assertEquals(SAFE_CHARACTER_STRING, FastCharEncoder.encode(SAFE_CHARACTER_STRING));
		assertEquals(SAFE_CHARACTER_STRING, FastCharEncoder.decode(SAFE_CHARACTER_STRING));
	}
	
	/**
	 * Tests that the {@link FastCharEncoder#decode(String)} method is commutative to
	 * the {@link FastCharEncoder#encode(String)} method for replacement characters
	 */
	public void testReplacementCharacters() {
		// Space is the replacement case: it encodes to '+', and '+' decodes back to space.
		String raw = " ";
		String encoded = "+";
		
		assertEquals(encoded, FastCharEncoder.encode(raw));
		assertEquals(raw, FastCharEncoder.decode(encoded));
	}
	
	/**
	 * Sequences all UTF-16 characters from Character.MIN_VALUE to Character.MAX_VALUE
	 * through 
	 * <pre>
	 * encoded = FastCharEncoder.decode(FastCharEncoder.encode(rawString));
	 * </pre>
	 * and checks the result is identical.  Also ensures that the encoded string
	 * is always made up of an allowed subset of characters.
	 *
	 */
	public void testAllCharacters() {
		//Declared outside the loop so its length can drive the increment
		String lineNoise;
		
		// The step equals lineNoise.length(), which is 64. That gives 65536 / 64 = 1024 blocks,
		// and the last block ends exactly at Character.MAX_VALUE. lineNoise is assigned in the
		// body before the increment first reads it.
		for (int i = (int)Character.MIN_VALUE; i <= (int)Character.MAX_VALUE; i += lineNoise.length()) {
			//Construct a string of the current many characters
			lineNoise = generateString((char)i, 64);
			
			//Run through the encoder
			String encoded = FastCharEncoder.encode(lineNoise);
			String decoded = FastCharEncoder.decode(encoded);
			
			//Verify round trip results in same string, length, byte-for-byte.
			assertEquals(lineNoise.length(), decoded.length());
			
			// Comparing char by char lets the failure report the first differing character in hex.
			for (int j = 0; j < lineNoise.length(); j++) {
				char c1 = lineNoise.charAt(j);
				char c2 = decoded.charAt(j);
				if (c1 != c2) {
					fail("Round trip failed for character: raw: '" 
						+ c1 + "', 0x" + Integer.toHexString(c1) + "; dec: '" 
						+ c2 + "', 0x" + Integer.toHexString(c2));
				}
			}
			
			//Verify the only characters in the final string are in the allowed subset
			for (int j = 0; j < encoded.length(); j++) {
				char c = encoded.charAt(j);
				// BitSet.get returns false for any bit never set, so every char above the allowed
				// ones fails here.
				if (!ALLOWED_CHARACTERS.get(c)) {
					fail("Unsafe character in encoded string: enc: '" + c + "', 0x" + Integer.toHexString(c));
				}
			}
		}
	}
	
	/**
	 * Generates a String <tt>count</tt> in length, with each char encoded one
	 * character higher, starting at <tt>start.</tt>.  If the increment goes past
	 * Character.MAX_VALUE it will wrap through 0.
	 * 
	 * @param start		the first character to use
	 * @param count		the number of characters
	 * @return			the string
	 */
	private static String generateString(char start, int count) {
		StringBuffer sb = new StringBuffer(count);
		for (; count > 0; count--) {
			// char arithmetic wraps, so incrementing past 0xFFFF continues at 0.
			sb.append(start++);
		}
		return sb.toString();
	}
}

package com.raldaro.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import junit.framework.TestCase;

/**
 * Tests that {@link FastURLEncoder} produces the same results as 
 * {@link java.net.URLEncoder}.
 *
 */
public class TestFastURLEncoder extends TestCase {
	FastURLEncoder encoder = new FastURLEncoder();
	/**
	 * Covers the empty string, heavy punctuation including '%' and '*', leading and trailing
	 * spaces, and literal '+' characters that must be escaped instead of being read as spaces.
	 */
	private static final String[] TEST_DATA = new String[] {
		"",
		"(&$(#*&$(#*&$(#*&$(*#&$(*#&)(*_(*)@#$)(*!@_$*!_*%)*#(%^*!",
		" name with spaces ",
		"name with %% percent",
		"+ + + + +   + + + + + +   + + ++++ + +"
	};
	
	/**
	 * The non-ASCII and control characters need multi-byte UTF-8 escapes. This data only goes
	 * through the encoding comparison, not the round-trip test.
	 */
	private static final String[] UNICODE_TEST_DATA = new String[] {
		"name with \u3321 unicode \u2210 \u0010 characters and spaces"
	};
	
	/**
	 * Ensures "our" encode method produces the same results as the JDK's
	 * @throws Exception
	 */
	public void testEncodingMatches() throws Exception {
		for (int i = 0; i < TEST_DATA.length; i++) {
			String ours = encoder.encode(TEST_DATA[i]);
			String theirs = wrapped_encode(TEST_DATA[i]);
			assertEquals("Our encoded version of '" + TEST_DATA[i] + "' must match the JDK's", theirs, ours);
		}
		
		for (int i = 0; i < UNICODE_TEST_DATA.length; i++) {
			String ours = encoder.encode(UNICODE_TEST_DATA[i]);
			String theirs = wrapped_encode(UNICODE_TEST_DATA[i]);
			// Both results are printed before the assert so a mismatch can be read from stderr.
			System.err.println(UNICODE_TEST_DATA[i] + " -> " + theirs);
			System.err.println(UNICODE_TEST_DATA[i] + " -> " + ours);
			assertEquals("Our encoded version of the Unicode text must match the JDK's", theirs, ours);
		}		
	}
	
	/**
	 * Ensures that the text is encoded/decoded properly in the round trip conversions.
	 * @throws Exception
	 */
	public void testEncodeDecode() throws Exception {
		for (int i = 0; i < TEST_DATA.length; i++) {
			String before = TEST_DATA[i];
			String ours_after = wrapped_decode(encoder.encode(before));
			String jdk_after = wrapped_decode(wrapped_encode(before));
			//They should both be the same
			assertEquals("Encoded (by us) -> Decoded (by JDK) data should match original", before, jdk_after);
			assertEquals("Encoded (by us) -> Decoded (by us) data should match original", before, ours_after);
		}
	}
	
	/**
	 * Returns the results of {@link URLEncoder#encode(String, String)} 
	 * using the encoding "UTF-8".
	 * @param s the string to encode
	 */
	private static String wrapped_encode(String s) throws UnsupportedEncodingException {
		// An explicit "UTF-8" keeps the reference result independent of the platform default
		// charset.
		return URLEncoder.encode(s, "UTF-8");
	}
	
	/**
	 * Returns the results of {@link URLDecoder#decode(String, String)} 
	 * using the encoding "UTF-8".
	 * @param s the string to decode
	 */
	private static String wrapped_decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "UTF-8");
	}
}

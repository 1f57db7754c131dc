package com.raldaro.common.util;

/**
 * Defines utility methods to process bytes and Strings in hexadecimal format.
 */

public class Hex
{

  /**
   * Only static methods; instances are not allowed.
   */
  private Hex() {}

  private final static char[] lowerHexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  private final static char[] upperHexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D' ,'E', 'F' };

  /**
   * Stringify the data in lowercase
   * 
   * @param data data to hexify
   */
  public static String hexify(byte[] data) {
    return hexify(data, false);
  }

  /** 
   * Stringify the data
   * 
   * @param data data to hexify
   * 
   * @param uppercase set to <code>true</code> to use uppercase characters
   */
  public static String hexify(byte[] data, boolean uppercase) {
    StringBuffer sb = new StringBuffer();
    char[] hexChars = uppercase ? upperHexChars : lowerHexChars;
    for (int i = 0; i < data.length; i++) {
      // "& 15" discards the sign bits from the shift. Byte -1 (0xFF) shifts to -1, and masking
      // gives 15, so the output is "ff".
      sb.append(hexChars[(data[i] >> 4) & 15]);
      sb.append(hexChars[data[i] & 15]);
    }
    return sb.toString();
  }

  /** Dehexify a string
   * 
   * @param s hexified data
   * 
   * @return unhexified data
   */
  public static byte[] dehexify(String s) {
    // The input must have even length. With an odd length, the last pair reads past the array and
    // throws ArrayIndexOutOfBoundsException.
    byte[] data = new byte[s.length() / 2];
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i+=2) {
      int h1 = -1;
      int h2 = -1;
      // Either case is accepted, so "Ab" and "aB" both give 0xAB.
      for (int j = 0; j < lowerHexChars.length; j++) {
	if (lowerHexChars[j] == chars[i] || upperHexChars[j] == chars[i])
	  h1 = j;
	if (lowerHexChars[j] == chars[i + 1] || upperHexChars[j] == chars[i + 1])
	  h2 = j;
      }
      if (h1 < 0 || h2 < 0)
	throw new NumberFormatException("Non-hex characters: '" + chars[i] + "' '" + chars[i+1] + "' " + " in '" + s + "'");
      data[i/2] = (byte) ((h1 << 4) | h2);
    }
    return data;
  }

  /**
   * Parse an int or a long Hex string. This is kind of like parseInt and
   * parseLong, but "negative" is dicey for a hex string.
   * 
   * No error checking, or radix support: characters that are not hex
   * digits count as 0. Be careful...
   * 
   * @param s the hex string to parse
   */
  public static long parseHex(String s) {
    // Each character shifts the value left 4 bits. More than 16 digits drop the highest ones, a
    // non-hex character counts as 0 ("1g" gives 0x10), and an empty string gives 0.
    char[] chars = s.toCharArray();
    long value = 0;
    for(int i=0; i < chars.length ; i++){
      int h = 0;
      value <<= 4;
      for (int j = 0; j < lowerHexChars.length; j++) {
	if (lowerHexChars[j] == chars[i] || upperHexChars[j] == chars[i])
	  h = j;
      }
      value |= h;
    }
    return value;
  }

  /**
   * Return the value of the byte as a 2 character hex string.
   * @param value a byte to hexify
   */
  public static String valueOf(byte value) {
    return valueOf(value, 2);
  }

  /**
   * Return the value of the short int as a 4 character hex string.
   * @param value a short int to hexify
   */
  public static String valueOf(short value) {
    return valueOf(value, 4);
  }

  /**
   * Return the value of the int as a 8 character hex string.
   * @param value an int to hexify
   */
  public static String valueOf(int value) {
    return valueOf(value, 8);
  }

  /**
   * Return the value of the long as a 16 character hex string.
   * @param value a long to hexify
   */
  public static String valueOf(long value) {
    return valueOf(value, 16);
  }

  /**
   * Return the lowest digits of the long as a hex string of the given length.
   * @param value the long to hexify
   * @param len the number of hex digits to generate for that
   * long.
   */
  public static String valueOf(long value, int len) {
    StringBuffer sb = new StringBuffer();
    // The shift is arithmetic, so negative values pad with 'f'. valueOf((byte) -1) gives "ff", and
    // valueOf(-1L, 4) gives "ffff". Output is always lowercase.
    for (int i = 0; i < len; i++, value >>= 4) {
      byte h = (byte) (value & 0xf);
      sb.insert(0, lowerHexChars[h]);
    }
    return sb.toString();
  }

}

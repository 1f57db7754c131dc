package com.raldaro.common.util;

import java.util.BitSet;

/**
 * This class defines several handy methods for handling URL encoding, ala java.net.URLEncoder.
 */

public class FastCharEncoder {

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F' };

    /**
     * SAFE_CHARACTERS lists all of the ascii characters which need not be encoded in a URL.
     */
    private static BitSet SAFE_CHARACTERS = new BitSet(256);
    static {
        //safe alphabetic characters
        for (char i = 'a'; i <= 'z'; i++)
            SAFE_CHARACTERS.set(i);
        for (char i = 'A'; i <= 'Z'; i++)
            SAFE_CHARACTERS.set(i);

        //safe numeric characters
        for (char i = '0'; i <= '9'; i++)
            SAFE_CHARACTERS.set(i);

        //these characters don't need to be encoded in most if not all cases
        //'/' is not encoded because it shows up frequently in the path part of a URL,
        //and encoding it would increase the footprint of the URL.

        SAFE_CHARACTERS.set('-'); //DASH
        SAFE_CHARACTERS.set('_'); //UNDERSCORE
        SAFE_CHARACTERS.set('.'); //PERIOD
        SAFE_CHARACTERS.set('*'); //ASTERIX
        SAFE_CHARACTERS.set('('); //OPEN PAREN
        SAFE_CHARACTERS.set(')'); //CLOSE PAREN

        SAFE_CHARACTERS.set('/'); //SLASH
        SAFE_CHARACTERS.set(';'); //SEMICOLON
    }

    /**
     * Space is not in the set, even though encode() writes it as '+'.
     */
    public static boolean isSafeCharacter(char aCharacter) {
        return  SAFE_CHARACTERS.get(aCharacter);
    }

    /**
     * This is a fast url encoder. Every character that is not safe is written as '%'
     * followed by the four hex digits of its 16-bit value.
     * Space is encoded as '+', which is a bit insane, given this method is used for URLs. but it's
     * expected behavior and this method wouldn't be used if your URL's could contain spaces
     * (which they should not)
     */

    public static String encode(String aPath) {
        // Twice the input length is only an initial capacity; the buffer grows as needed.
        StringBuffer buffer = new StringBuffer(aPath.length() * 2);
        buffer = encode(aPath, buffer);
        return buffer.toString();
    }

    public static StringBuffer encode(String aPath, StringBuffer aResult) {
        StringBuffer buf = aResult;
        int length = aPath.length();
        char c;
        for (int i = 0; i < length; i++) {
            c = aPath.charAt(i);
            // Space is tested first because it is not in SAFE_CHARACTERS.
            if (c == ' ')
                buf.append('+');
            else if (SAFE_CHARACTERS.get(c))
                buf.append(c);
            else {
                // This uses four hex digits rather than the two of standard percent-encoding. '&'
                // (0x26) becomes "%0026" and 'é' (U+00E9) becomes "%00E9", so only decode() here
                // reverses it. Characters above 255 are never in the 256-bit set and are always
                // encoded.
                buf.append('%');
                //write the 16-bit value of the character as four hex digits
                buf.append(HEX_DIGITS[(c & 0xf000) >> 12]);
                buf.append(HEX_DIGITS[(c & 0x0f00) >> 8]);
                buf.append(HEX_DIGITS[(c & 0x00f0) >> 4]);
                buf.append(HEX_DIGITS[c & 0x000f]);
            }
        }
        return buf;
    }

    public static String decode(String aPath) {
        StringBuffer buffer = new StringBuffer(aPath.length());
        buffer = decode(aPath, buffer);
        return buffer.toString();
    }

    public static StringBuffer decode(String aPath, StringBuffer aResult) {
        StringBuffer buf = aResult;
        //walk through, looking for '%' followed by four hex digits
        char[] chars = aPath.toCharArray();
        char c;
        for (int i = 0; i < chars.length; i++) {
            c = chars[i];
            // A literal '+' always decodes to space. encode() never emits one, because '+' itself
            // is written as "%002B".
            if (c == '+') //handle spaces, which urls seem to like
                buf.append(' ');
            else if (c == '%') {
                //walk forward and decipher the values into unicode
                String substr = new String(chars, i + 1, 4);
                // Each '%' must be followed by exactly four hex digits. Fewer remaining characters
                // throw StringIndexOutOfBoundsException, and non-hex digits throw
                // NumberFormatException.
                buf.append((char) Integer.parseInt(substr, 16));
                // i is left on the last digit, so the loop increment moves past the whole escape.
                i = i + 4;
            } else
                buf.append(c);
        }
        return buf;
    }

}

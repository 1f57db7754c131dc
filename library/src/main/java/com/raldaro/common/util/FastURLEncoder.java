/*
 * Percent-encodes strings for URLs in one chosen charset. Letters, digits and the characters - _ .
 * * are copied as they are, and a space becomes '+'. Every other character is converted to bytes
 * in the charset and written as %XX per byte in uppercase hex. The safe set is a BitSet filled
 * once in a static block and read by every instance. encode(String) only sizes a buffer and calls
 * the appending overload.
 */
package com.raldaro.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.BitSet;

/**
 * Encodes strings for URLs.
 */
public class FastURLEncoder
{
   private static final char[] hexadecimal =
   {'0','1','2','3','4','5','6','7','8','9', 'A','B','C','D','E','F' };
   /**
    * Indexed by char value; a char above 255 reads as not set, so it is always byte-encoded.
    */
   private static final BitSet sSafeCharacters = new BitSet(256);
   
   static {
       
       for (char i = 'a'; i <= 'z'; i++) {
       sSafeCharacters.set(i);
       }
       for (char i = 'A'; i <= 'Z'; i++) {
       sSafeCharacters.set(i);
       }
       for (char i = '0'; i <= '9'; i++) {
       sSafeCharacters.set(i);
       }
       sSafeCharacters.set(' ');
       sSafeCharacters.set('-');
       sSafeCharacters.set('_');
       sSafeCharacters.set('.');
       sSafeCharacters.set('*');
   }

   static final int MAX_BYTES_PER_CHAR = 10;
   private final ByteArrayOutputStream buf = 
      new ByteArrayOutputStream(MAX_BYTES_PER_CHAR);
   private final Charset mCharset;

   /**
    * Picks UTF-8 where the runtime supports it, otherwise the platform default charset.
    */
   public FastURLEncoder()
   {
      if (Charset.isSupported("UTF-8")) {
         mCharset = Charset.forName("UTF-8");
      } else {
         mCharset = Charset.defaultCharset();
      }
   }

   public FastURLEncoder(String charsetName)
   throws UnsupportedEncodingException {
      mCharset = Charset.forName(charsetName);
   }

   public String encode(final String path) 
   throws IOException {
      // Twice the input length is a first guess; the buffer grows when non-ASCII text expands, as
      // "é" in UTF-8 becomes the six characters "%C3%A9".
      final StringBuffer result = new StringBuffer(path.length()*2);
      encode(path, result);
      return result.toString();
   }

   public void encode(final String path, final StringBuffer result)
   throws IOException {
      final int length = path.length();
      buf.reset();
      for(int i=0; i<length; ++i) {
         final char ch = path.charAt(i);
         if (ch == ' ') {
            result.append('+');
            continue;
         }
         if (sSafeCharacters.get(ch)) {
            result.append(ch);
            continue;
         }
         // A surrogate pair is encoded together, as the one code point it stands for.
         final int n = (i + 1 < length && Character.isSurrogatePair(ch, path.charAt(i + 1))) ? 2 : 1;
         final ByteBuffer encoded = mCharset.encode(CharBuffer.wrap(path, i, i + n));
         // Moves past the low surrogate that was already encoded with its pair.
         i += n - 1;
         final byte[] ba = encoded.array();
         // Only the bytes up to the limit are the encoding; a zero byte among them is encoded too.
         for (int j = 0; j < encoded.limit(); ++j) {
            final byte toEncode = ba[j];
            result.append('%');
            // Masking with 0xf0 drops the sign bits of a negative byte, so 0xC3 gives high 12 and
            // low 3, written as "%C3".
            final int low = (toEncode & 0x0f);
            final int high = ((toEncode & 0xf0) >> 4);
            result.append(hexadecimal[high]);
            result.append(hexadecimal[low]);
         }
         buf.reset();
      }
   }
}

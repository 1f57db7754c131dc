/*
 * Writes a small UTF-8 file whose middle line holds two two-byte characters and checks that
 * getFilePointer and seek count bytes, not characters.
 */
package com.raldaro.common.io15;

import java.io.File;
import java.io.FileOutputStream;

import junit.framework.TestCase;

/**
 * Reads lines of a UTF-8 file and moves about in it by byte offsets.
 */
public class TestBufferedRandomAccessFileReader extends TestCase
{
    public void testOffsetsCountBytesOfMultiByteChars() throws Exception
    {
        final File file = File.createTempFile("common-unittest-reader", ".txt");
        file.deleteOnExit();
        final FileOutputStream out = new FileOutputStream(file);
        // Bytes: "ab\n" is 3 and each é is 2, so "éé\n" is 5, putting the lines at offsets 0, 3
        // and 8.
        out.write("ab\n\u00e9\u00e9\ncd\n".getBytes("UTF-8"));
        out.close();

        final BufferedRandomAccessFileReader reader =
                new BufferedRandomAccessFileReader(file.getPath(), "UTF-8");
        assertEquals("ab", reader.getLine());
        assertEquals(3, reader.getFilePointer());
        assertEquals("\u00e9\u00e9", reader.getLine());
        assertEquals(8, reader.getFilePointer());
        // Seeking to an offset recorded earlier rereads the line that starts there.
        reader.seek(3);
        assertEquals("\u00e9\u00e9", reader.getLine());
        reader.seek(8);
        assertEquals("cd", reader.getLine());
        reader.close();
    }
}

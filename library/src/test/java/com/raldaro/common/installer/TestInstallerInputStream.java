package com.raldaro.common.installer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;

import junit.framework.TestCase;

/**
 * Reads an installer made of an extractor and two archives and checks the table of contents
 * that follows them.
 */
public class TestInstallerInputStream extends TestCase
{
	public void testExtractorArchivesAndToc() throws Exception
	{
		final File ext = file("EXT");
		final File a = file("aa");
		final File b = file("bbbb");
		final DataInputStream in = new DataInputStream(new InstallerInputStream(ext, a, b));
		final byte[] body = new byte[9];
		in.readFully(body);
		assertEquals("EXTaabbbb", new String(body, "US-ASCII"));
		// archive offsets, end of table, version, table offset, end-of-file marker
		assertEquals(3L, in.readLong());
		assertEquals(5L, in.readLong());
		assertEquals(0L, in.readLong());
		assertEquals(2L, in.readLong());
		assertEquals(9L, in.readLong());
		assertEquals(0xdeadbeefdeadbeefL, in.readLong());
		assertEquals(-1, in.read());
		in.close();
	}

	private static File file(final String content) throws Exception
	{
		final File f = File.createTempFile("installer", ".bin");
		f.deleteOnExit();
		final FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("US-ASCII"));
		out.close();
		return f;
	}
}

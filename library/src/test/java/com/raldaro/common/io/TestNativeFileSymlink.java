/*
 * Tests NativeFile's symlink support. A link is declared with setSymlink before createNewFile, and
 * the tests then check isSymlink, exists, getSymlink and reads through the link against files
 * written directly. Some links are made with the external ln command, to check that NativeFile
 * recognises links it did not create. One test checks that CommonFileUtil.copyDirectory copies a
 * self-referencing link as a link. All but that copy test do nothing when NativeFile.isEnabled()
 * is false.
 */
package com.raldaro.common.io;

import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.QuestHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TestNativeFileSymlink
	extends AbstractNativeFileTest
{
	public TestNativeFileSymlink(String name)
	{
		super(name);
	}


	public void testCreateObjectWithoutFile() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			NativeFile n = new NativeFile(TESTDIR, "nativefile_does_not_exist");
			assertNotNull("Must be able to create a NativeFile that points to a non-existant file", n);

			try
			{
				n.getPermissions();
				fail("Calling NativeFile.getPermissions() for a file that does not exist should throw an exception");
			}
			catch (IOException ioe) { }

			assertTrue("A file that does not exist cannot be a symlink, until we tell it to be", !n.isSymlink());
		}
	}


	public void testCreateFileDefaults() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			NativeFile n = new NativeFile(TESTDIR, "simple_file");
			assertTrue("Must be able to create empty file with default settings", n.createNewFile());
			assertTrue("Created file should not be a symlink", !n.isSymlink());
			assertTrue("Should have been able to read the permission from the newly created file", n.getPermissions() > 0 && n.getPermissions() <= 07777);
		}
	}


	public void testCreateRelativeSymlink() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			File source = new File(TESTDIR, "source");
			NativeFile n = new NativeFile(TESTDIR, "symlink");
			// A relative target is resolved against the link's directory, so "source" names
			// TESTDIR/source.
			n.setSymlink("source");

			assertTrue("Must be able to create a file that is a symlink", n.createNewFile());
			assertTrue("A symlinked file must actually be a symlink", n.isSymlink());
			// The target has not been written yet, so exists() must report the link itself rather
			// than follow it as File.exists does.
			assertTrue("A symlinked file must exist", n.exists());

			FileOutputStream fos = new FileOutputStream(source);
			fos.write("sample text".getBytes());
			fos.close();

			FileInputStream fis = new FileInputStream(n);
			byte[] b = new byte[256];
			// A single read into the 256-byte buffer is expected to return all 11 bytes of "sample
			// text"; a result of -1 would make the String constructor throw.
			int length = fis.read(b);
			fis.close();

			String result = new String(b, 0, length);

			assertEquals("Data written to the source must be readable in the symlink", "sample text", result);
		}
	}


	public void testCreateAbsoluteSymlink() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			// This target lies outside TESTDIR, so tearDown does not remove it; deleteOnExit
			// removes it when the JVM exits.
			File source = QuestHome.getInstallFile("source");
			source.createNewFile();
			source.deleteOnExit();

			NativeFile n = new NativeFile(TESTDIR, "symlink");
			n.setSymlink(source.getAbsolutePath());

			assertTrue("Must be able to create a file that is a symlink", n.createNewFile());
			assertTrue("A symlinked file must actually be a symlink", n.isSymlink());
			assertTrue("A symlinked file must exist", n.exists());

			FileOutputStream fos = new FileOutputStream(source);
			fos.write("sample text".getBytes());
			fos.close();

			FileInputStream fis = new FileInputStream(n);
			byte[] b = new byte[256];
			int length = fis.read(b);
			fis.close();

			String result = new String(b, 0, length);

			assertEquals("Data written to the source must be readable in the symlink", "sample text", result);
		}
	}


	public void testDeleteSymlink() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			File source = new File(TESTDIR, "source");
			source.createNewFile();
			source.deleteOnExit();

			NativeFile n = new NativeFile(TESTDIR, "symlink");
			n.setSymlink("source");

			assertTrue("Must be able to create a file that is a symlink", n.createNewFile());

			assertTrue("Source file must exist before symlink is deleted", source.exists());
			assertTrue("Must be able to delete a symlink", n.delete());
			// Deleting the link must not follow it to its target.
			assertTrue("Source file must exist *after* symlink is deleted", source.exists());
			assertTrue("Symlink must no longer exist after being deleted", !n.exists());
		}
	}


	public void testDeleteSourceOfSymlink() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			File source = new File(TESTDIR, "source");
			source.createNewFile();
			source.deleteOnExit();

			NativeFile n = new NativeFile(TESTDIR, "symlink");
			n.setSymlink("source");

			assertTrue("Must be able to create a file that is a symlink", n.createNewFile());

			assertTrue("Source file must exists before it is deleted", source.exists());
			assertTrue("Symlink file must exist before source is deleted", n.exists());
			assertTrue("Must be able to delete a source file", source.delete());
			// A dangling link still counts as existing, just as in the unwritten-target case of
			// testCreateRelativeSymlink.
			assertTrue("Symlink must exist *after* source file is deleted", n.exists());
			assertTrue("Source file must no longer exist after being deleted", !source.exists());
		}
	}


	public void testReadingExistingSymlink() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			File source = new File(TESTDIR, "source");
			source.createNewFile();
			source.deleteOnExit();

			// Runtime.exec splits this string on whitespace, so a source name containing spaces
			// would break the command. The exit status is not checked.
			Process p = Runtime.getRuntime().exec("ln -s " + source.getName() + " symlink", null, TESTDIR);
			p.waitFor();

			NativeFile n = new NativeFile(TESTDIR, "symlink");

			assertTrue("A NativeFile that points to an existing symlink must exist", n.exists());
			assertTrue("A NativeFile that points to an existing symlink must be a symlink", n.isSymlink());
			// getSymlink is expected to return the link text as written, not a resolved absolute
			// path.
			assertEquals("Symlinked file should point to the right place", "source", n.getSymlink());
		}
	}


	/**
	 * This test runs whatever NativeFile.isEnabled() returns, and it needs ln on the path.
	 */
	public void testCopyDirectoryWithRecursiveSymlink() throws Exception
	{
		File sourceDir = new File(TESTDIR, "source");
		sourceDir.mkdirs();

		// The link names itself, so anything that follows it loops; the copy must reproduce it as
		// a link.
		Process p = Runtime.getRuntime().exec("ln -s symlink symlink", null, sourceDir);
		p.waitFor();

		NativeFile sourceNative = new NativeFile(sourceDir, "symlink");
		assertTrue("The symlink pointing to itself must exist", sourceNative.exists());
		assertTrue("The symlink pointing to itself must be a symlink", sourceNative.isSymlink());

		// The directory is not created here; the assertions below need copyDirectory to produce
		// it.
		File destDir = new File(TESTDIR, "dest");
		
		CommonFileUtil.copyDirectory(sourceDir, destDir);

		NativeFile n = new NativeFile(destDir, "symlink");
		assertTrue("Symlink pointing to itself should have been copied", n.exists());
		assertTrue("Copied symlink should actually be a symlink", n.isSymlink());
		assertEquals("Copied symlink should point to itself", "symlink", n.getSymlink());
	}
}

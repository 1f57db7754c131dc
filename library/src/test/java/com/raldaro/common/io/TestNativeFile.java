/*
 * Checks basic NativeFile behaviour in the scratch directory: a handle to a missing file, creating
 * a plain file, and reading available bytes. Each test does nothing when NativeFile.isEnabled() is
 * false, so it passes without checking anything there.
 */
package com.raldaro.common.io;

import java.io.File;
import java.io.IOException;

public class TestNativeFile
	extends AbstractNativeFileTest
{
	public TestNativeFile(String name)
	{
		super(name);
	}
	
	
	public void testCreateObjectWithoutFile() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			NativeFile n = new NativeFile(TESTDIR, "nativefile_does_not_exist");
			assertNotNull("Must be able to create a NativeFile that points to a non-existent file", n);

			try
			{
				// Asking for the permissions of a missing file must raise IOException; the empty
				// catch is the passing path.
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
			// Any real mode lies in 1..07777, which is the permission bits plus the setuid, setgid
			// and sticky bits; 0 counts as a failed read.
			assertTrue("Should have been able to read the permission from the newly created file", n.getPermissions() > 0 && n.getPermissions() <= 07777);
		}
	}
	
	
	public void testGetAvailableBytes() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			NativeFile dir = new NativeFile(TESTDIR);
			NativeFile file = new NativeFile(dir, "does_not_exist");
			
			try {
				// The file has not been created yet at this point, so the call must throw.
				file.getAvailableBytes();
				fail("Calling NativeFile.getAvailableBytes() for a file that does not exist should throw an exception");
			} catch (IOException ioe) { }
			
			file.createNewFile();
			assertTrue("Should create a regular file, not a directory", !((File) file).isDirectory());
			assertTrue("Calling NativeFile.getAvailableBytes() on a non-directory shoudl not return -1", file.getAvailableBytes() > -1);
			// This directory is the scratch directory itself, which setUp created.
			assertTrue("Calling NativeFile.getAvailableBytes() on a directory should never return -1", dir.getAvailableBytes() > -1);
		}
	}
}

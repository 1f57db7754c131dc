/*
 * Runs the permission tests of the Unix variant only where the path separator is a backslash.
 * Results are compared against the reduced mode a Windows file system keeps, which convertMode
 * computes. The object that received setPermissions must still report the requested mode, while a
 * fresh NativeFile must report the reduced one. setPerms still calls chmod, so chmod must be on
 * the path.
 */
package com.raldaro.common.io;

import java.io.File;

public class TestWin32NativeFilePermissions
	extends AbstractNativeFileTest
{
	private static final int[] PERMISSIONS = new int[] {
		0400,
		0200,
		0100,
		040,
		020,
		010,
		04,
		02,
		01,
		0444,
		0222,
		0111,
		0700,
		070,
		07
	};
	
	
	public TestWin32NativeFilePermissions(String name)
	{
		super(name);
	}


	/**
	 * Only whether any write bit is present matters; the read and execute bits in mode are
	 * ignored.
	 */
	private int convertMode(int mode, boolean isFile)
	{
		// Starts from 0644, and directories become 0755. With no write bit, files drop to 0444 and
		// directories to 0555. For example, 0111 for a file gives 0644 and then 0444, while 020
		// for a directory gives 0755 and stays there.
		int result = 0644;

		if (!isFile)
		{
			result |= 0111;
		}
		
		if ((mode & 0222) == 0)
		{
			result &= ~0222;
		}


		
		return result;
	}
	
	
	public void testLoadingFilePermissions() throws Exception
	{
		// On other systems the test passes without checking anything.
		if (NativeFile.isEnabled() && File.separatorChar == '\\')
		{
			for (int i = 0; i < PERMISSIONS.length; i++)
			{
				File f = new File(TESTDIR, permsToString(PERMISSIONS[i]));
				f.createNewFile();
				f.deleteOnExit();
				
				setPerms(f, PERMISSIONS[i]);
				
				NativeFile n = new NativeFile(f);
				
				assertTrue("Native file " + f + " exists so we should be able to tell that", n.exists());
				assertEquals("Permissions read from '" + f + "' must match the ones we set on it.", convertMode(PERMISSIONS[i], true), n.getPermissions());
				
				setPerms(f, 0666);
			}
		}
	}


	public void testLoadingDirectoryPermissions() throws Exception
	{
		if (NativeFile.isEnabled() && File.separatorChar == '\\')
		{
			for (int i = 0; i < PERMISSIONS.length; i++)
			{
				File f = new File(TESTDIR, permsToString(PERMISSIONS[i]));
				f.mkdir();
				setPerms(f, PERMISSIONS[i]);
				
				NativeFile n = new NativeFile(f);
				assertTrue("Native directory " + f + " exists so we should be able to tell that", n.exists());
				assertTrue("Native directory " + f + " is a directory so we should be able to tell that", n.isDirectory());
				assertEquals("Permissions read from '" + f + "' must match the ones we set on it.", convertMode(PERMISSIONS[i], false), n.getPermissions());
				
				setPerms(f, 0777);
			}
		}
	}


	public void testSettingFilePermissions() throws Exception
	{
		if (NativeFile.isEnabled() && File.separatorChar == '\\')
		{
			for (int i = 0; i < PERMISSIONS.length; i++)
			{
				File f = new File(TESTDIR, permsToString(PERMISSIONS[i]));
				f.createNewFile();
				f.deleteOnExit();
				
				NativeFile n = new NativeFile(f);
				assertTrue("File should exist before we can change permissions on it", n.exists());
				
				n.setPermissions(PERMISSIONS[i]);
				assertEquals("Setting permissions should be saved in the object", PERMISSIONS[i], n.getPermissions());
				
				NativeFile n2 = new NativeFile(n);
				// Unlike the line above, which expects the raw mode from n itself, the new object
				// must report the reduced mode.
				assertEquals("Permissions on " + f + " must match what we set", convertMode(PERMISSIONS[i], true), n2.getPermissions());
				
				setPerms(f, 0777);
			}
		}
	}


	public void testSettingDirectoryPermissions() throws Exception
	{
		if (NativeFile.isEnabled() && File.separatorChar == '\\')
		{
			for (int i = 0; i < PERMISSIONS.length; i++)
			{
				File f = new File(TESTDIR, permsToString(PERMISSIONS[i]));
				f.mkdirs();
				
				NativeFile n = new NativeFile(f);
				assertTrue("File should exist before we can change permissions on it", n.exists());
				
				n.setPermissions(PERMISSIONS[i]);
				assertEquals("Setting permissions should be saved in the object", PERMISSIONS[i], n.getPermissions());
				
				NativeFile n2 = new NativeFile(n);
				assertEquals("Permissions on " + f + " must match what we set", convertMode(PERMISSIONS[i], false), n2.getPermissions());
				
				setPerms(f, 0777);
			}
		}
	}
}

/*
 * Checks that NativeFile reads and writes exactly the permission bits chmod uses. The loading
 * tests set a mode with the external chmod and compare getPermissions. The setting tests use
 * setPermissions and read the result back through a new NativeFile. Each mode gets its own file or
 * directory, named by its four-digit octal form.
 */
package com.raldaro.common.io;

import java.io.File;

public class TestUnixNativeFilePermissions
	extends AbstractNativeFileTest
{
	/**
	 * The list holds each read, write and execute bit on its own, then one kind of bit across all
	 * three classes, then all bits of one class.
	 */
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
	
	
	public TestUnixNativeFilePermissions(String name)
	{
		super(name);
	}
	
	
	public void testLoadingFilePermissions() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			for (int i = 0; i < PERMISSIONS.length; i++)
			{
				File f = new File(TESTDIR, permsToString(PERMISSIONS[i]));
				f.createNewFile();
				f.deleteOnExit();
				setPerms(f, PERMISSIONS[i]);
				
				NativeFile n = new NativeFile(f);
				
				assertTrue("Native file " + f + " exists so we should be able to tell that", n.exists());
				assertEquals("Permissions read from '" + f + "' must match the ones we set on it.", PERMISSIONS[i], n.getPermissions());
				
				// Restores a usable mode before the next iteration and before tearDown deletes the
				// tree.
				setPerms(f, 0666);
			}
		}
	}
	
	
	public void testLoadingDirectoryPermissions() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			for (int i = 0; i < PERMISSIONS.length; i++)
			{
				File f = new File(TESTDIR, permsToString(PERMISSIONS[i]));
				f.mkdir();
				setPerms(f, PERMISSIONS[i]);
				
				NativeFile n = new NativeFile(f);
				
				assertTrue("Native directory " + f + " exists so we should be able to tell that", n.exists());
				assertTrue("Native directory " + f + " is a directory so we should be able to tell that", ((File) n).isDirectory());
				assertEquals("Permissions read from '" + f + "' must match the ones we set on it.", PERMISSIONS[i], n.getPermissions());
				
				// A directory left at a mode such as 0200 cannot be listed, and deleteDirectory
				// would then throw in tearDown.
				setPerms(f, 0777);
			}
		}
	}
	
	
	public void testSettingFilePermissions() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			for (int i = 0; i < PERMISSIONS.length; i++)
			{
				File f = new File(TESTDIR, permsToString(PERMISSIONS[i]));
				f.createNewFile();
				f.deleteOnExit();
				
				NativeFile n = new NativeFile(f);
				assertTrue("File should exist before wer can change permission on it", n.exists());

				n.setPermissions(PERMISSIONS[i]);
				assertEquals("Setting permission should be saved in the object", PERMISSIONS[i], n.getPermissions());
				
				// A fresh object built from n, so the check does not rest on the value n kept from
				// setPermissions.
				NativeFile n2 = new NativeFile(n);
				assertEquals("Permissions on " + f + " must match what we set", PERMISSIONS[i], n2.getPermissions());
				
				setPerms(f, 0777);
			}
		}
	}
	
	
	public void testSettingDirectoryPermissions() throws Exception
	{
		if (NativeFile.isEnabled())
		{
			for (int i = 0; i < PERMISSIONS.length; i++)
			{
				File f = new File(TESTDIR, permsToString(PERMISSIONS[i]));
				f.mkdirs();
				
				NativeFile n = new NativeFile(f);
				assertTrue("File should exist before wer can change permission on it", n.exists());
				n.setPermissions(PERMISSIONS[i]);
				assertEquals("Setting permission should be saved in the object", PERMISSIONS[i], n.getPermissions());
				
				NativeFile n2 = new NativeFile(n);
				assertEquals("Permissions on " + f + " must match what we set", PERMISSIONS[i], n2.getPermissions());
				
				setPerms(f, 0777);
			}
		}
	}
}

/*
 * Gives the NativeFile tests a fresh scratch directory under the system temp directory, which
 * setUp creates and tearDown removes recursively. It also has helpers the subclasses share:
 * setPerms changes a mode through the external chmod command, which is independent of NativeFile,
 * and permsToString turns a mode into a file name.
 */
package com.raldaro.common.io;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public abstract class AbstractNativeFileTest
	extends TestCase
{
	
	/**
	 * This is an instance field, so each test object gets its own directory, and the millisecond
	 * timestamp keeps the names of separate runs apart.
	 */
	protected final File TESTDIR = new File(System.getProperty("java.io.tmpdir"), "common-unittest-nativefile" + System.currentTimeMillis());
	
	
	public AbstractNativeFileTest(String name)
	{
		super(name);
	}
	
	
	protected void setUp()
	{
		TESTDIR.mkdirs();
	}
	
	
	protected void tearDown() throws Exception
	{
		deleteDirectory(TESTDIR);
	}
	
	
	protected String permsToString(int mode)
	{
		String zeros = "0000";
		// Pads the octal form to four digits: 0444 gives "444" and then "0444", and 07 gives
		// "0007". A mode above 07777 has five digits, and substring then throws.
		String conv = Integer.toString(mode, 8);
		return zeros.substring(conv.length()) + conv; 
	}
	
	
	protected void setPerms(File file, int mode) throws Exception
	{
		// The mode is passed as octal text, so 0755 becomes "755". The chmod command must be on
		// the path.
		Process p = Runtime.getRuntime().exec(new String[] { "chmod", Integer.toString(mode, 8), file.getAbsolutePath() }, null, TESTDIR);
		p.waitFor();

		if (p.exitValue() != 0)
		{
			throw new IOException("Could not exec 'chmod " + Integer.toString(mode, 8) + " " + file.getAbsolutePath() + "'");
		}
	}
	
	
	protected void deleteDirectory(File file) throws IOException
	{
		if (file.isFile()) {
			deleteFile(file);
		}
		else if (file.isDirectory()) {
			File parent = file.getParentFile();

			// Only a real directory is emptied first; for a linked directory just the link itself
			// is deleted.
			if (!isSymbolicLink(parent, file.getName())) {

				String[] file_names = file.list();
	
				if (file_names == null) {
					throw new IOException("Cannot access list of files in: " + file.getAbsolutePath());
				}
				
				for (int i = 0; i < file_names.length; i++) {
					File f = new File(file, file_names[i]);
					this.deleteDirectory(f);
				}
			}
			
			deleteFile(file);
		}
		else {
			deleteFile(file);
		}
	}
	
	
	private void deleteFile(File file) throws IOException
	{
		try {
			if (!file.delete()) {
				throw new IOException("Could not delete " + file.getAbsolutePath() + ", reason unknown");
			}
		} catch (SecurityException se) {
			throw new IOException("Access denied. Cannot nuke whatever: '" + file.getAbsolutePath() + "' is!\n" + se.getMessage());
		}
	}


	public boolean isSymbolicLink(File parent, String name) throws IOException
	{
		// Resolving the parent first means only the last name component can make the two paths
		// differ, so links higher up the path are not counted.
		File resolvedParent = new File(parent.getCanonicalPath());
		File toTest = new File(resolvedParent, name);
		return !(toTest.getAbsolutePath().equals(toTest.getCanonicalPath()));
	}
}

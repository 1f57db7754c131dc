package com.raldaro.common.util;

import java.io.File;

import junit.framework.TestCase;

/**
 * Runs a command in a base directory, with no environment given, and collects its output line
 * by line.
 */
public class TestProcessExec extends TestCase
{
	public void testBasedirAndOutput() throws Exception
	{
		final File dir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		final ProcessExec exec = new ProcessExec("pwd",
				new String[] { "/bin/sh", "-c", "pwd; echo a; echo b 1>&2; exit 2" }, dir, true);
		// run() returns once the process has exited and both streams are drained
		exec.run();
		assertEquals(2, exec.getExitCode());
		assertEquals(dir.getPath() + "\na\n", exec.getStdoutText());
		assertEquals("b\n", exec.getStderrText());
	}
}

package com.raldaro.common.util;

import com.raldaro.common.io.StreamLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

	/** Run on its own thread, waitFor() returns only once all the output is collected. */
	public void testWaitForCollectsAllOutput() throws Exception
	{
		final ProcessExec exec = new ProcessExec("yes",
				new String[] { "/bin/sh", "-c", "yes '' | head -c 300000" }, true);
		new Thread(exec).start();
		exec.waitForStart();
		exec.waitFor();
		assertEquals(300000, exec.getStdoutText().length());
	}

	/** A two-byte character split between two 1024-byte reads is collected as one character. */
	public void testUtf8CharacterAcrossReads() throws Exception
	{
		final ProcessExec exec = new ProcessExec("printf",
				new String[] { "printf", "%01023d\\303\\251\\n", "0" }, true);
		exec.run();
		assertEquals(1025, exec.getStdoutText().length());
	}

	/** StreamLogger: a CR LF split between two reads ends the line only once. */
	public void testStreamLoggerCrLfAcrossReads()
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		new StreamLogger("t", out, new ByteArrayInputStream("ab\r\ncd\r\nef\n".getBytes()) {
			public int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 3));
			}
		}).run();
		assertEquals("ab\ncd\nef\n", out.toString());
	}
}

package com.raldaro.common.launcher.runner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * Runs a shell command through ProcessRunner as a program would, with the Java implementation
 * and with the no-exec one that the unit-test property selects.
 */
public class TestProcessRunner extends TestCase
{
	private static final List<String> ARGS = Arrays.asList(
			"/bin/sh", "-c", "echo out; echo err 1>&2; exit 3");

	/** Not multiplexed: stdout carries both streams. */
	public void testExecMerged() throws Exception
	{
		final LauncherProcess p = ProcessRunner.exec("sh", "/bin/sh", ARGS, null, null);
		final String text = new String(p.getStdout().readAllBytes());
		assertEquals(3, p.waitFor());
		assertTrue(text, text.contains("out\n") && text.contains("err\n"));
	}

	/** The executable is run, whatever name the first argument gives it. */
	public void testExecRunsExecutable() throws Exception
	{
		final LauncherProcess p = ProcessRunner.exec("sh", "/bin/sh", Arrays.asList("my shell", "-c", "echo ok"), null, null);
		assertEquals("ok\n", new String(p.getStdout().readAllBytes()));
		assertEquals(0, p.waitFor());
	}

	public void testBuilderMultiplexed() throws Exception
	{
		final ProcessRunner.Builder builder = new ProcessRunner.Builder("sh", "/bin/sh", ARGS);
		builder.setIsMultiplexed(true);
		final LauncherProcess p = builder.build();
		assertEquals("out\n", new String(p.getStdout().readAllBytes()));
		assertEquals("err\n", new String(p.getStderr().readAllBytes()));
		assertEquals(3, p.waitFor());
		assertTrue(p.hasStopped());
	}

	/** A stream asked for after the runner has closed the connection is at its end. */
	public void testStreamAfterRunnerClosed() throws Exception
	{
		final ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		final SocketChannel channel = SocketChannel.open(server.getLocalAddress());
		server.accept().close();
		server.close();
		channel.configureBlocking(false);
		final InputMultiplexer multiplexer = new InputMultiplexer(channel, false);
		for (int i = 0; i < 600 && channel.isOpen(); i++) {
			Thread.sleep(100);
		}
		final MultiplexInputStream stdout = multiplexer.getStdOut();
		stdout.configureBlocking(false);
		assertEquals(-1, stdout.read(new byte[1]));
	}

	/** Closing stdout part way through a long frame neither waits nor loses the stderr frame after it. */
	public void testCloseStdoutMidFrame() throws Exception
	{
		final ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		final SocketChannel channel = SocketChannel.open(server.getLocalAddress());
		final SocketChannel runner = server.accept();
		server.close();
		channel.configureBlocking(false);
		final InputMultiplexer multiplexer = new InputMultiplexer(channel, true);
		final MultiplexInputStream stdout = multiplexer.getStdOut();
		final MultiplexInputStream stderr = multiplexer.getStdErr();
		final ByteBuffer frames = ByteBuffer.allocate(1000013);
		frames.put((byte) 0).putInt(1000000).position(1000005);
		frames.put((byte) 1).putInt(3).put("err".getBytes()).flip();
		new Thread(() -> {
			try {
				runner.write(frames);
				runner.close();
			} catch (final IOException e) {
				fail(e.toString());
			}
		}).start();
		assertEquals(0, stdout.read());
		final Thread closer = new Thread(() -> {
			try {
				stdout.close();
			} catch (final IOException e) {
				fail(e.toString());
			}
		});
		closer.start();
		closer.join(10000);
		assertFalse("close waits for the frame", closer.isAlive());
		assertEquals("err", new String(stderr.readAllBytes()));
	}

	/** Under the unit-test property nothing runs and the exit code is 0. */
	public void testNoExec() throws Exception
	{
		System.setProperty("quest.common.process-runner.unit-test", "true");
		try {
			final LauncherProcess p = ProcessRunner.exec("sh", "/bin/sh", ARGS, null, null);
			assertEquals(-1, p.getStdout().read());
			assertEquals(0, p.waitFor());
		} finally {
			System.clearProperty("quest.common.process-runner.unit-test");
		}
	}

	/** After destroy(), waitFor() waits for the process to end and gives its exit code. */
	public void testDestroyThenWaitFor() throws Exception
	{
		final LauncherProcess p = ProcessRunner.exec("sleep", "sleep", Arrays.asList("sleep", "30"), null, null);
		p.destroy();
		assertEquals(143, p.waitFor());
	}
}

/*
 * A stand-in for the product's native process runner, which is not part of this tree. Run under the
 * launcher stand-in as QcnProcessRunner, it starts the commands that launcher.runner.ProcessRunner
 * asks for in the launcher named CLIENT (same state location), and runs until it is killed:
 *
 *   launcher --name QcnProcessRunner --state DIR -cp CLASSPATH QcnProcessRunner CLIENT
 *
 * A start request (11) holds the lines name, id, executable, directory, the number of arguments and
 * the arguments (the first stands for the executable), the number of environment entries and the
 * entries (a newline in a value comes as the two characters \n). The runner starts the command and
 * answers 12 with tcp://127.0.0.1:PORT, or 8 if it cannot. On the one connection to that port what
 * arrives goes to the command's stdin, and the command's stdout and stderr go out as frames: a byte
 * 0 (stdout) or 1 (stderr), an int32 length and the bytes; the runner closes it once both end. When
 * the command exits, the runner sends CLIENT a 13 with the exit code. A stop request (9) ends the
 * command and is answered with 7 once the exit has been reported. Answers and reports hold the lines
 * name, id, exit code (or an empty line) and a message. All int32 are big-endian.
 */
import com.raldaro.common.launcher.ProcessInfo;
import com.raldaro.common.launcher.message.Message;
import com.raldaro.common.launcher.message.MessageHandler;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class QcnProcessRunner {
	private static String sClient;
	private static final Map<String, Process> sProcesses = new ConcurrentHashMap<>();
	private static final Map<String, CountDownLatch> sReported = new ConcurrentHashMap<>();

	public static void main(String[] args) throws InterruptedException {
		sClient = args[0];
		MessageHandler.addListener((m, handled) -> m.getType() == 11 ? start(m) : m.getType() == 9 ? stop(m) : null);
		System.out.println("QcnProcessRunner: serving " + sClient);
		Thread.sleep(Long.MAX_VALUE);
	}

	private static Message reply(int type, String name, String id, String exitCode, String text) {
		return new Message(type, (name + "\n" + id + "\n" + exitCode + "\n" + text + "\n").getBytes());
	}

	private static Message start(Message m) {
		String[] f = m.getDataAsString().split("\n", -1);
		int n = Integer.parseInt(f[4]), e = Integer.parseInt(f[5 + n]);
		List<String> cmd = new ArrayList<>();
		for (int i = 0; i < n; i++)
			cmd.add(i == 0 ? f[2] : f[5 + i].replace("\\n", "\n"));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File(f[3]));
		if (e > 0)
			pb.environment().clear();
		for (int i = 0; i < e; i++) {
			String[] kv = f[6 + n + i].replace("\\n", "\n").split("=", 2);
			pb.environment().put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		try {
			ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			Process p;
			try {
				p = pb.start();
			} catch (IOException ioe) {
				server.close();
				return reply(8, f[0], f[1], "", ioe.getMessage());
			}
			sProcesses.put(f[1], p);
			sReported.put(f[1], new CountDownLatch(1));
			new Thread(() -> serve(server, p)).start();
			new Thread(() -> report(p, f[0], f[1])).start();
			return reply(12, f[0], f[1], "", "tcp://127.0.0.1:" + server.getLocalPort());
		} catch (IOException ioe) {
			return reply(8, f[0], f[1], "", ioe.getMessage());
		}
	}

	/* Waits for the command to exit and tells the client. */
	private static void report(Process p, String name, String id) {
		try {
			int code = p.waitFor();
			sProcesses.remove(id);
			MessageHandler.sendMessage(sClient, ProcessInfo.getStateLocation(), reply(13, name, id, "" + code, "exited"));
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			sReported.remove(id).countDown();
		}
	}

	private static Message stop(Message m) {
		String[] f = m.getDataAsString().split("\n", -1);
		Process p = sProcesses.get(f[1]);
		CountDownLatch reported = sReported.get(f[1]);
		if (p == null || reported == null)
			return reply(8, f[0], f[1], "", "No such process");
		p.destroy();
		try {
			if (!reported.await(10, TimeUnit.SECONDS))
				p.destroyForcibly();
			reported.await();
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		return reply(7, f[0], f[1], "", "stopped");
	}

	/* Serves the one connection: stdin in, stdout and stderr out as frames. */
	private static void serve(ServerSocket server, Process p) {
		try (server; Socket s = server.accept()) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			Thread stdin = new Thread(() -> copy(s, p.getOutputStream()));
			Thread stderr = new Thread(() -> frames(p.getErrorStream(), 1, out));
			stdin.setDaemon(true);
			stdin.start();
			stderr.start();
			frames(p.getInputStream(), 0, out);
			stderr.join();
		} catch (IOException | InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	private static void copy(Socket s, OutputStream stdin) {
		try (stdin) {
			s.getInputStream().transferTo(stdin);
		} catch (IOException ex) {
			// the command or the client went away first
		}
	}

	private static void frames(InputStream in, int index, DataOutputStream out) {
		byte[] buf = new byte[8192];
		try (in) {
			for (int n; (n = in.read(buf)) > 0;) {
				synchronized (out) {
					out.writeByte(index);
					out.writeInt(n);
					out.write(buf, 0, n);
					out.flush();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}

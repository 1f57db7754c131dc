/*
 * Starts external processes through a separate runner process that is reached by MessageHandler,
 * and keeps launched Process objects in a map keyed by id so that replies can be routed back to
 * them. exec builds a Process, fills in defaults for the working directory and output files, and
 * hands it to the lazily created singleton. The singleton registers the Process, sends a start
 * message, and unregisters it again unless the reply has type 7. The MsgReceiver, registered in
 * the constructor, turns incoming messages of types 7 to 13 into ProcessMessage objects for the
 * tracked Process; a message carrying an exit code ends tracking.
 */
package com.raldaro.common.launcher.runner;

import com.raldaro.common.launcher.ProcessInfo;
import com.raldaro.common.launcher.message.Message;
import com.raldaro.common.launcher.message.MessageHandler;
import com.raldaro.common.launcher.message.MessageListener;
import com.raldaro.common.log.LogCategory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProcessRunner
{
	  /**
	   * The Class object is looked up by name once and cached in sProcessRunnerClass; classForName
	   * turns a missing class into a NoClassDefFoundError.
	   */
	  private static final LogCategory CAT =
		    LogCategory.getInstance(
		    			(ProcessRunner.sProcessRunnerClass == null ?
		              (ProcessRunner.sProcessRunnerClass = classForName("com.raldaro.common.launcher.runner.ProcessRunner")) :
		               ProcessRunner.sProcessRunnerClass));

	private static final String RUNNER_NAME = "QcnProcessRunner";
	
	/**
	 * Null outside a launcher; it is passed unchanged to every MessageHandler.sendMessage call.
	 */
	private final String STATE_LOCATION;
	
	private final MsgReceiver       mMsgReceiver = new MsgReceiver();
	/**
	 * Maps the UUID from Process.getId to its Process; it is touched only through the synchronized
	 * addProc, removeProc and getProc.
	 */
	private final Map               mProcesses   = new HashMap(1);
	
	/**
	 * Read once at class load: true only when the system property is set to "true", ignoring case.
	 */
	private static final boolean sAvailable = Boolean.getBoolean("quest.common.process-runner");
	
	/**
	 * Runs only through the ProcessRunnerSingleton holder, so the listener is registered once, on
	 * the first getInstance call.
	 */
	private ProcessRunner()
	{
		MessageHandler.addListener(mMsgReceiver);
		if(ProcessInfo.isRunningInLauncher()) {
			STATE_LOCATION = ProcessInfo.getStateLocation();
		} else {
			STATE_LOCATION = null;
		}
	}
	
	public static boolean isAvailable() {
		return sAvailable;
	}
	
	/**
	 * Run a new external process and get back a Process object.
	 * This process object can be used to monitor the new process.
	 * This does not provide access to stdin, stdout, or stderr streams.
	 * Those are redirected to files.
	 */
	public static Process exec(String name, List args, List env, File dir, File stdout, File stderr)
	throws IOException
	{
		// Checked before any Process is built, so nothing is registered when the runner is off.
		if (!sAvailable) {
			throw new IOException("The external process runner which would have managed this process is not currently available");
		}
		Process proc = new Process(name);
		proc.setArgs(args);
		if (env != null)
			proc.setEnv(env);
		if (dir == null)
			proc.setDir(new File("."));
		else
			proc.setDir(dir);
		// For a name of "worker", the default files are worker-stdout.log and worker-stderr.log in
		// the launcher state location.
		if (stdout == null)
			proc.setStdoutFile(new File(ProcessInfo.getStateLocation(), name + "-stdout.log"));
		else
			proc.setStdoutFile(stdout);
		if (stderr == null)
			proc.setStderrFile(new File(ProcessInfo.getStateLocation(), name + "-stderr.log"));
		else
			proc.setStderrFile(stderr);
		getInstance().execInternal(proc);
		return proc;
	}
	
	static ProcessRunner getInstance()
	{
		return ProcessRunnerSingleton.mInstance;
	}
	
	/**
	 * The process is dropped from the map before command 10 is sent. The reply must not have type
	 * 11 and must decode to command 7, whose exit code is then stored. Every IOException inside
	 * the try, including the ones thrown here for bad replies, is caught and logged rather than
	 * passed to the caller.
	 */
	void stopProcess(Process proc)
	throws IOException
	{
		//	    The process is no longer tracked, even if
		//	    it does not stop correctly.
		removeProc(proc);
		try {
			ProcessMessage stop = new ProcessMessage(proc, 10);
			Message response = sendMessage(stop);
			if (response == null)
				throw new IOException("No response was received to the stop request.");
			else if (response.getType() == 11)
				throw new IOException("The process runner rejected the request to stop the process because it received an invalid message.");
			else {
				ProcessMessage procResponse = new ProcessMessage(response);
				if (procResponse.getCommand() != 7)
					throw new IOException("Process not stopped correctly: " + procResponse);
				else
					proc.setExitCode(procResponse.getExitCode());
			}
		} catch (IOException ioe) {
			CAT.log("couldNotSendStop", new Object[] { proc.getName() }, ioe);
		} catch (IllegalProcessStateException e) {
			CAT.ignoreException("Looks like the process was already stopped, ignoring the error from trying to stop it again.", e);
		} catch (ProcessMessage.InvalidMessageException e) {
			CAT.ignoreException("Ignoing invalid message reponse from runner.", e);
		}
	}
	
	/**
	 * Registers the process before sending command 9, so replies that arrive during the exchange
	 * can already find it.
	 */
	private void execInternal(Process proc)
	throws IOException
	{
		addProc(proc);
		boolean worked = false;
		try {
			ProcessMessage startMsg = new ProcessMessage(proc, 9);
			Message response = sendMessage(startMsg);
			if (response == null) {
				throw new IOException("No response received for the process start request for " + proc);
			} else if (response.getType() != 7) {
				removeProc(proc);
				IOException ioe = new IOException("Process " + proc.getName() + " could not be started.");
				if (response.getType() != 11) {
					try {
						ProcessMessage procMessage =new ProcessMessage(response);
						// Integer.MIN_VALUE means no exit code. When the runner did report one,
						// the process is marked started and its code is kept, so the caller can
						// see how it ended.
						if (procMessage.getExitCode() != Integer.MIN_VALUE) {
							proc.started();
							proc.setExitCode(procMessage.getExitCode());
						}
					} catch (ProcessException e) {
						ioe.initCause(e);
					}
				}
				throw ioe;
			} else {
				worked = true;
			}
		} finally {
			// Any path other than a type 7 reply, including a null reply or an exception, leaves
			// the process unregistered.
			if (!worked) {
				removeProc(proc);
			} else {
				proc.started();
			}
		}
	}
	
	private synchronized void addProc(Process proc)
	{
		mProcesses.put(proc.getId(), proc);
	}
	
	private synchronized void removeProc(Process proc)
	{
		mProcesses.remove(proc.getId());
	}
	
	private synchronized Process getProc(UUID id)
	{
		return (Process)mProcesses.get(id);
	}
	
	/**
	 * An unknown id is answered with a type 3 message holding readable text. A message with an
	 * exit code untracks the process before delegating, so later messages for it are treated as
	 * unknown.
	 */
	private Message incomingMessage(ProcessMessage incoming)
	{
		Process p = getProc(incoming.getId());
		if (p == null) {
			CAT.log("msgFromUnknownProcess", new Object[] { incoming });
			String msg = "Not tracking the process named " + incoming.getName();
			return new Message(3, msg.getBytes());
		}
		if (incoming.getExitCode() != Integer.MIN_VALUE) {
			removeProc(p);
		}
		return p.incomingMessage(incoming);
	}
	
	private Message sendMessage(ProcessMessage outgoing)
	throws IOException
	{
		return MessageHandler.sendMessage(RUNNER_NAME, STATE_LOCATION, outgoing.encodeMessage());
	}

	  static Class sProcessRunnerClass;

	  static Class classForName(String clz)
	  {
	    try {
	      return Class.forName(clz);
	    } catch (ClassNotFoundException cnfe) {
	      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
	    }
	  }

	private static final class ProcessRunnerSingleton
	{
		private static final ProcessRunner mInstance = new ProcessRunner();
	}
	
	private static final class MsgReceiver
	implements MessageListener
	{
		public Message handleMessage(Message incoming, boolean alreadyHandled)
		{
			// A null return means this listener produced no reply: for an already-handled message,
			// a type outside 7 to 13, or an undecodable message.
			if (alreadyHandled)
				return null;
			// Only process message types are handled here
			if (incoming.getType() < 7 || incoming.getType() > 13)
				return null;
			try {
				return getInstance().incomingMessage(new ProcessMessage(incoming));
			} catch (ProcessMessage.InvalidMessageException e) {
				CAT.log("ignoringInvalidMessage", e);
				return null;
			}
		}
	}
	
}

package com.raldaro.common.launcher.runner;

import com.raldaro.common.launcher.ProcessInfo;
import com.raldaro.common.launcher.message.Message;
import com.raldaro.common.launcher.message.MessageHandler;
import com.raldaro.common.launcher.message.MessageListener;
import com.raldaro.common.log.LogCategory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Singleton that sends start and stop requests to the external runner named RUNNER_NAME. It routes
 * the runner's messages back to native processes by their UUID.
 */
public class ProcessRunner {
    private static final LogCategory CAT = LogCategory.getInstance(ProcessRunner.class);
    
    /** The name of the runner that will handle messages */
    private static final String RUNNER_NAME = "QcnProcessRunner";
    
    /** Where the state information is stored for the process runner */
    private final String STATE_LOCATION;
    
    private final MsgReceiver mMsgReceiver = new MsgReceiver();
    
    /** A map of the currently running processes by id */
    private final Map mProcesses = new HashMap(1);
    
    /**
     * Whether the process runner is available, read from the
     * <code>quest.common.process-runner</code> system property at class load.
     */
    private static final boolean sAvailable = Boolean.getBoolean("quest.common.process-runner");

    /* 
     * Creates the processes handed out by exec(). Can be replaced via setProcessFactory().
     */
    private ProcessFactory mFactory;
    
    /** Creates the threads that runStreamReader runs its tasks on. */
    private static final ProcessIOThreadFactory sThreadFactory = new ProcessIOThreadFactory();
    
    private ProcessRunner() {           
        // The listener is registered once, at singleton creation, and stays registered.
        MessageHandler.addListener(mMsgReceiver);
        if (ProcessInfo.isRunningInLauncher()) {
            // Outside the launcher this stays null and is passed to MessageHandler unchanged on
            // every send.
            STATE_LOCATION = ProcessInfo.getStateLocation();
        } else {
            STATE_LOCATION = null;
        }
         
        mFactory = new ProcessFactory();
    }
    
    
    /**
     * This class holds the singleton instance.  This class will not initialize until
     * the member is accessed and the getInstance() method will not return until
     * the mInstance static is initialised.  Thus this is thread-safe.
     *
     */
    private static final class ProcessRunnerSingleton {
        /**
         * Built on the first getInstance() call, with class initialization serializing concurrent
         * first calls.
         */
        private static final ProcessRunner mInstance = new ProcessRunner();
    }

    // Don't put the public modifier on this
    static ProcessRunner getInstance() {
        return ProcessRunnerSingleton.mInstance;
    }

    private static ProcessFactory getFactory() {
        return getInstance().mFactory;
    }
    
    public static void setProcessFactory(final ProcessFactory factory) {
    	// null restores the default factory, so getFactory never returns null.
    	if(factory == null) {
    		getInstance().mFactory = new ProcessFactory();
    	} else {
    		getInstance().mFactory = factory;
    	}
    }
    
    /**
     * Read once at class load, so later changes to the property are not seen. isDisabled, by
     * contrast, reads its property on every call.
     */
    public static boolean isAvailable() {
        return sAvailable;
    }
    
    public static boolean isDisabled() {
        return Boolean.getBoolean("quest.common.process-runner.disabled");
    }

    /**
     * Creates a process through the current <code>ProcessFactory</code> and
     * starts it if it is a native or Java process.
     * <p>
     * If something goes wrong with starting the process then
     * <code>IOException</code> is thrown.
     * 
     * @param name
     *            The name of the process to execute. This is used when logging
     *            so that we have useful logs.
     * @param exe
     *            The executable file to run.
     * @param args
     *            A <code>List</code> of the arguments to pass to the process.
     * @param env
     *            The environment entries for the process, as
     *            <code>name=value</code> strings.
     * @param dir
     *            The working directory of the process.
     * @return The <code>LauncherProcess</code> that
     *         was created.
     */
    public static LauncherProcess exec(String name, String exe, List args, 
                               List env,
                               File dir) throws IOException {
        return start(getFactory().createProcess(name, exe, args, env, dir));
    }

    /**
     * Starts a process from the factory if it is a native or Java process.
     */
    private static LauncherProcess start(final LauncherProcess procImpl) throws IOException {
        // Only these two kinds are started here. Any other Process from the factory, such as
        // ProcessNoExecImpl, is returned exactly as created.
        if (procImpl instanceof ProcessNativeImpl) {
            getInstance().execInternal((ProcessNativeImpl)procImpl);
        } else if (procImpl instanceof ProcessJavaImpl) {
            ((ProcessJavaImpl)procImpl).execInternal();
        }
        return procImpl;
    }
    
    /**
     * Runs the given task, typically a reader of a process stream, on its own daemon thread in the
     * process I/O thread group.
     */
    public static void runStreamReader(final Runnable reader) {
        sThreadFactory.newThread(reader).start();
    }
    
    /**
     * Whether a socket can be bound to the IPv6 loopback address, unless the JVM is told to prefer
     * the IPv4 stack.
     */
    boolean isIPv6Available() {
        if (Boolean.getBoolean("java.net.preferIPv4Stack")) {
            return false;
        }
        try {
            final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("::1"));
            socket.close();
            return true;
        } catch (IOException ioe) {
            CAT.ignoreException("IPv6 loopback is not usable", ioe);
            return false;
        }
    }
    
    /**
     * Called to stop the process. The <code>Process</code> should be in the
     * internal tracking map.
     * 
     * @param proc
     *            The Process to stop. Should not be <code>null</code>.
     * @throws IOException
     *             If the stop message cannot be sent. This is normal when the
     *             process runner doesn't exist.
     */
    void stopProcess(final ProcessNativeImpl proc) throws IOException {
        // The process stays tracked until the stop has been answered, so an exit message racing
        // the stop still reaches it.
        Message msg;
        try {
            final ProcessMessage stop = new ProcessMessage(proc, 9);
            msg = sendMessage(stop);
            // A null reply, a type 10 reply or a command other than 7 each become an IOException,
            // which is logged below. Callers never see it.
            if (msg == null) {
                throw new IOException("No response was received to the stop request.");
            } else if (msg.getType() == 10) {
                throw new IOException("The process runner rejected the request to stop the process because it received an invalid message.");
            } else {
                final ProcessMessage procResponse = new ProcessMessage(msg);
                if (procResponse.getCommand() != 7) {
                    throw new IOException("Process not stopped correctly: "
                        + procResponse);
                }
                // If the process already stopped by itself, the resulting exception is ignored below
                proc.setExitCode(procResponse.getExitCode());
            }
        } catch (final IOException ioe) {
            // This is not a big deal, just log the error and return
            CAT.log("couldNotSendStop", new Object[] { proc.getName() }, ioe);
        } catch (final IllegalProcessStateException e) {
            // Again, not a big deal
            CAT.ignoreException("Looks like the process was already stopped, ignoring the error from trying to stop it again.", e);
        } catch (ProcessMessage.InvalidMessageException e1) {
            CAT.ignoreException("Ignoing invalid message reponse from runner.", e1);
        }
        removeProc(proc);
    }
    
    /**
     * Actually starts the process.
     * <p>
     * The process is put into the internal tracking map that is used to
     * route messages from the process runner to it. It is removed again if
     * the start fails.
     * 
     * @param proc
     *            The Process to start. Should not be <code>null</code>.
     * @throws IOException
     *             If anything goes wrong with the start.
     */
    private void execInternal(final ProcessNativeImpl proc) throws IOException {
        // Tracking starts before the request is sent, so messages the runner sends about this
        // process before its reply can already be routed.
        addProc(proc);
        boolean worked = false;
        try {
            final ProcessMessage startMsg = new ProcessMessage(proc, 11);
            Message msg = sendMessage(startMsg);
            if (msg == null) {
                throw new IOException("No response received for the process start request for " + proc);
            }
            ProcessMessage procMessage;
            try {
                // The reply is parsed before its type is checked, so failure replies also supply
                // message text for the exception.
                procMessage = new ProcessMessage(msg);
            } catch (ProcessException e) {
                final IOException oops = new IOException("Could not parse message from process runner");
                oops.initCause(e);
                throw oops;
            }
            // Only type 12 means started. For other types other than 10, an exit code in the reply
            // is applied, so anyone waiting on the process is released.
            if (msg.getType() != 12) {
                // The process could not be started, so stop tracking it
                removeProc(proc);
                IOException ioe = new IOException("Process " + proc.getName() + " could not be started: " + procMessage.getMessage());
                if (msg.getType() != 10) {
                    try {
                        if (procMessage.getExitCode() != Integer.MIN_VALUE) {
                            // This shouldn't be necessary but just in case
                            proc.started();
                            proc.setExitCode(procMessage.getExitCode());
                        }
                    } catch (ProcessException e) {
                        ioe.initCause(e);
                    }
                }
                throw ioe;
            } else {
                // Get the connection information
                URI uri = null;
                try {
                    // A successful reply's message text is the URI that setURI connects to.
                    uri = new URI(procMessage.getMessage());
                } catch (URISyntaxException use) {
                    final IOException oops = new IOException(
                        "Could not determine port from " + procMessage.getMessage());
                    oops.initCause(use);
                    throw oops;
                }
                proc.setURI(uri);
                worked = true;
            }
        } finally {
            // The start gate opens only after setURI succeeded, so a started process always has
            // both streams. On failure removeProc may run twice; removing an absent key changes
            // nothing.
            if (!worked) {
                // Stop tracking a process that failed to start
                removeProc(proc);
            } else {
                proc.started();
            }
        }
    }
    
    /**
     * Adds the <code>Process</code> to the internal mapping so that messages
     * can be sent to the process.
     * 
     * @param proc
     *            The process to add. Should not be <code>null</code>.
     */
    private synchronized void addProc(ProcessNativeImpl proc) {
        // The map is only touched through these three synchronized methods.
        mProcesses.put(proc.getId(), proc);
    }
    
    /**
     * Removes the <code>Process</code> from the internal mapping so that
     * messages can no longer be sent to the process. This is called internally
     * when the process exits.
     * 
     * @param proc
     *            The process to remove. Should not be <code>null</code>.
     */
    private synchronized void removeProc(ProcessNativeImpl proc) {
        mProcesses.remove(proc.getId());
    }
    
    /**
     * Internal accessor to tracked processes by ID. Returns <code>null</code>
     * if no process with that ID is being tracked.
     */
    private synchronized ProcessNativeImpl getProc(UUID id) {
        return (ProcessNativeImpl)mProcesses.get(id);
    }
    
    /**
     * Handles an incoming process message. This can come from any process
     * that is being tracked.
     * 
     * @param incoming
     *            The incoming process message to handle.
     * @return The response to send back, which reports an unknown process
     *         if the message was for a process that is not tracked.
     */
    private Message incomingMessage(final ProcessMessage incoming) {
        // Unknown IDs, including processes already removed by stopProcess or by an earlier exit,
        // get a type 3 reply.
        final ProcessNativeImpl p = getProc(incoming.getId());
        if (p == null) {
            CAT.log("msgFromUnknownProcess", new Object[] { incoming });
            String msg = "Not tracking the process named " + incoming.getName();
            return new Message(3, msg.getBytes());
        }
        // If the process has exit we need to clean it up
        if (incoming.getExitCode() != Integer.MIN_VALUE) {
            // Do not call started because that will make someone that was
            // waiting to connect be connected with a closed port.
            removeProc(p);
        }
        // The process handles the message outside the runner's lock.
        return p.incomingMessage(incoming);
    }
    
    /**
     * Actually sends the message to the process runner.
     * <p>
     * Return the response received from sending the message to the process
     * runner.
     * 
     * @param outgoing
     *            The message to send. Should not be <code>null</code>.
     * @return The process runner reponse to the message.
     * @throws IOException
     *             If the something goes wrong sending the message or if the
     *             process runner isn't running.
     */
    private Message sendMessage(final ProcessMessage outgoing) throws IOException {
        // The reply may be null, and every caller checks for that.
        return MessageHandler.sendMessage(RUNNER_NAME, STATE_LOCATION, outgoing.encodeMessage());
    }
    
    /**
     * Creates and starts a process through the current <code>ProcessFactory</code>, with no
     * environment of its own and the current directory as its working directory.
     */
    public static final class Builder {
        private final String mName;
        private final String mExe;
        private final List<String> mArgs;
        private boolean mIsMultiplexed = false;
        
        /**
         * @param name  The name of the process, used when logging.
         * @param exe   The executable file to run.
         * @param args  The arguments of the process, the executable included.
         */
        public Builder(final String name, final String exe, final List<String> args) {
            mName = name;
            mExe = exe;
            mArgs = args;
        }
        
        /**
         * With <code>true</code> stdout and stderr are read separately, otherwise stdout carries
         * both.
         */
        public void setIsMultiplexed(final boolean isMultiplexed) {
            mIsMultiplexed = isMultiplexed;
        }
        
        public LauncherProcess build() throws IOException {
            return start(getFactory().createProcess(mName, mExe, mArgs, null, null, mIsMultiplexed));
        }
    }
    
    /**
     * Listens when incoming messages arrive. From them it determines which, if
     * any, process the message is intended for and then sends it off to that
     * process.
     *
     */
    private static final class MsgReceiver implements MessageListener {
        public Message handleMessage(final Message incoming, final boolean alreadyHandled) {
            // Returning null here means this listener sends no reply.
            if (alreadyHandled) {
                // Someone else already handled the message, don't worry about
                // it. There is no reply to send for the same reason.
                return null;
            }
            // Don't send an error if this isn't a valid message type to decode.
            // Just ignore it.
            if (incoming.getType() >= 7
                    && incoming.getType() <= 13) {
                // Only types 7 to 13 inclusive are decoded. Everything else falls through to null,
                // so other listeners can answer it.
                try {
                    final Message response = getInstance().incomingMessage(
                        new ProcessMessage(incoming));
                    return response;
                } catch (ProcessMessage.InvalidMessageException e) {
                    // Likely will not happen since we test for valid types above, just log it
                    CAT.log("ignoringInvalidMessage", e);
                }
            }
            return null;
        }        
    }
    
}

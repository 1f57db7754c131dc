package com.raldaro.common.launcher.runner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * As hendricks does not always have direct access to the process that it is
 * working on behalf of this interface abstracts that identity information away
 * from the client. This also has the benefit of enabling the fork of a process
 * to have an implementation that assists in making it possible for hendricks's
 * sake or in the case of debugging, {@code meta_taskel}'s. In either case the
 * implementions extending this interface are solely responsible for forking
 * and managing the launcher process.
 *
 */
public interface LauncherProcess
{
    /**
     * Retrieves the name of the process.
     * @return the process name.
     */
    String getName();

    /**
     * Retrieves the path and filename of the executable that will be forked.
     * @return the executable path and filename.
     */
    String getExecutable();

    /**
     * Retrieves the directory in which this process will be forked.
     * @return the process directory.
     */
    File getDir();

    /**
     * Retrieves the list of arguments that will be passed to the process when
     * it is forked.
     * @return  returns the arguments passed to the process. The
     *          list returned is unmodifiable. The methods for setting args are
     *          all package protected; therefore they should only be set in
     *          classes immediately under this package.
     * @see AbstractProcessImpl#setArgs(List)
     */
    List<String> getArgs();

    /**
     * Retrieves the environment variables that will be passed to the process.
     *
     * @return  the NAME=VALUE pairs of the environment variables for the process.
     */
    List<String> getEnv();

    /**
     * Checks for the process exit code and returns that value. If the process
     * is not completed yet, then this method will block until the process has
     * exited. This is a convenience method that obviates the need to handle the
     * {@link InterruptedException} thrown by {@link #waitFor()} methods.
     *
     * @return  returns the processes exit value.
     * @throws  IllegalProcessStateException    if the process is not in a state
     *                                          from which an exit code can be read.
     */
    int getExitCode() throws IllegalProcessStateException;

    /**
     * Causes the thread of this component to block until the underlying process
     * has exited. If the process has already exited, then this method will
     * immediately complete.
     *
     * @return  the exit code from the process
     * @throws  InterruptedException    if the thread has been interrupted in
     *                                  which case the wait should be aborted.
     * @throws  IllegalProcessStateException    if the child process has not
     *                                          been started when this method
     *                                          is called.
     */
    int waitFor() throws InterruptedException, IllegalProcessStateException;

    /**
     * Causes the calling thread to block until the underlying process has exited for up until the duration
     * specified.
     * @param timeout   the length of time to wait for the process to exit.
     * @param unit      the unit over which time is measured.
     * @return  the exit code from the process.
     * @throws  InterruptedException    if the thread has been interrupted in
     *                                  which case the wait should be aborted.
     * @throws  IllegalProcessStateException    if the child process has not
     *                                          been started when this method
     *                                          is called.
     * @throws  TimeoutException    if the process did not exit within the given time.
     */
    int waitFor(long timeout, TimeUnit unit) throws InterruptedException, IllegalProcessStateException, TimeoutException;

    /**
     * Destroys this process. In most cases this should result in the process
     * being killed, however this may not be the case is all cases. The ability
     * of the launcher process to be destroyed also depends on the communications
     * method used to implement the process. For instance, a software based
     * inter process communications method may not be able to successfully
     * destroy the process as it is not in control of it's lifespan.
     */
    void destroy();

    /**
     * Checks to see if the process has started.
     *
     * @return  returns {@code true} if the process has started; {@code false}
     *          otherwise.
     */
    boolean hasStarted();

    /**
     * Checks to see if the process has already stopped without calling
     * {@link #waitFor} method.
     *
     * @return  returns {@code true} if the process has stopped; {@code false}
     *          otherwise.
     */
    boolean hasStopped();

    /**
     * Retrieves a flag indicating if output of the process is multiplexed.
     * @return  {@code true} if multiplexed and {@code false} otherwise.
     */
    boolean isOutputMultiplexed();

    /**
     * Retrieves a flag indicating if anything written to the input stream
     * of the process is automatically closed. This can be useful in order
     * to ensure that children of process do not inherit the input stream.
     * Children that inherit the input stream of the parent process will
     * cause the remote side to hang until they exit as the input stream
     * will not be closed.
     *
     * @return  {@code true} if the input stream should be closed and {@code false} otherwise.
     */
    boolean isInputAutoClosed();

    /**
     * Retrieves a stream on the standard input of the process. Anything
     * provided to this stream is passed to the process.
     *
     * @return  returns the input for the process.
     * @throws  IOException if the stream cannot be created.
     */
    OutputStream getStdin() throws IOException;

    /**
     * Retrieves a stream for the standard output of the process which is
     * running. Any calls to the read() methods will block until the process
     * has written to it's standard output.
     *
     * @return  returns a stream for the processes standard output.
     * @throws  IOException if the stream cannot be created.
     */
    InputStream getStdout() throws IOException;

    /**
     * Retrieves a stream for the standard error of the process which is
     * running. Any calls to the read() methods will block until the process
     * has written to it's standard error stream.
     *
     * @return  returns a stream for the processes standard error.
     * @throws  IOException if the stream cannot be created.
     */
    InputStream getStderr() throws IOException;
}

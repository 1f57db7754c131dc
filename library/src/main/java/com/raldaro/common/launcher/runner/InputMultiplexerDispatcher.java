package com.raldaro.common.launcher.runner;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class handles the polling of the remote runner's sockets for data arriving
 * from std{out|err}. This unwraps all streams before offering up the data to be
 * scooped out by the relevant client interface.
 */
public class InputMultiplexerDispatcher implements Runnable
{
    /**
     * The category into which all log messages will be sent.
     */
    private static final LogCategory CAT = LogCategory.getInstance(InputMultiplexerDispatcher.class);

    /**
     * Flag indicating if the thread should continue running. To stop the thread
     * then it should be set to {@code false}.
     */
    private final AtomicBoolean mKeepRunning = new AtomicBoolean(true);

    /**
     * Lock used to minimize the times that the thread is blocked.
     */
    private final ReentrantLock mSelectorLock = new ReentrantLock();

    /**
     * The selector that polls all of the client streams and dispatches to the
     * action.
     */
    private final Selector mSelector;

    /**
     * Nested class used to provide an instance of this class in a lazy manner.
     */
    private static class SingletonInstance
    {
        /**
         * The singleton instance of the dispatcher.
         */
        public static final InputMultiplexerDispatcher sInstance = new InputMultiplexerDispatcher();

        /**
         * Runs once, when getInstance first loads this holder class, so only one dispatcher thread
         * is ever started.
         */
        static
        {
            Thread t = new Thread(ProcessIOThreadFactory.getThreadGroup(), sInstance, "Process Multiplex I/O");

            // Daemon so polling never keeps the JVM alive; priority 4 is just below the normal 5.
            t.setDaemon(true);

            t.setPriority(4);

            t.start();
        }
    }

    /**
     * Retrieves the singleton instance of the dispatcher. Note that this is lazy
     * as it will not be created until the method is called.
     * @return the singleton.
     */
    public static InputMultiplexerDispatcher getInstance()
    {
        return SingletonInstance.sInstance;
    }

    /**
     * Creates a new selector.
     */
    private InputMultiplexerDispatcher()
    {
        Selector selector = null;
        try
        {
            selector = Selector.open();
            mKeepRunning.set(true);
        }
        catch (IOException e)
        {
            CAT.log("couldNotCreateSelector", e);
            // With no selector the run loop never executes and the thread ends at once.
            mKeepRunning.set(false);
        }

        mSelector = selector;
    }

    /**
     * Registers a channel with the input dispatcher to be notified when data
     * becomes available.
     * @param channel   the channel for which notification is being requested.
     * @param plexer    the multiplexer to which to return data when requested by the
     *                  relevant reading thread.
     * @return  a reference to the selection.
     * @throws  ClosedChannelException if the channel cannot be registered.
     */
    SelectionKey register(SelectableChannel channel, InputMultiplexer plexer) throws ClosedChannelException
    {
        mSelectorLock.lock();
        try
        {
            // wakeup breaks a select in progress. Holding the lock stops the run loop from
            // selecting again until register returns, since registration can block while a select
            // is running.
            mSelector.wakeup();
            return channel.register(mSelector, SelectionKey.OP_READ, plexer);
        }
        finally
        {
            mSelectorLock.unlock();
        }
    }

    public void run()
    {
        while (mKeepRunning.get() == true)
        {
            try
            {
                // Wait for any pending registration to finish before selecting again.
                mSelectorLock.lock();
                mSelectorLock.unlock();

                // The 500 ms timeout caps how long the loop waits before checking mKeepRunning
                // again.
                int numReady = mSelector.select(500L);
                if (numReady > 0)
                {
                    Iterator<SelectionKey> it = mSelector.selectedKeys().iterator();

                    while (it.hasNext())
                    {
                        SelectionKey selKey = it.next();
                        // The selector never clears its selected-key set itself; without this
                        // removal a handled key would be reported again.
                        it.remove();

                        InputMultiplexer plexer = (InputMultiplexer) selKey.attachment();
                        boolean cancel = false;
                        try
                        {
                            if (selKey.isValid() && selKey.isReadable())
                            {
                                if (plexer.onInput((ScatteringByteChannel) selKey.channel()) == false)
                                {
                                    cancel = true;
                                }
                            }
                            else
                            {
                                // An invalid or non-readable key is handled like end of stream,
                                // and its multiplexer is closed.
                                cancel = true;
                            }
                        }
                        catch (IOException e)
                        {
                            CAT.log("couldNotReadFromChannel", e);
                            cancel = true;
                        }

                        if (cancel)
                        {
                            // Closes only this multiplexer's streams and socket; the dispatcher
                            // keeps serving the others.
                            plexer.closeAll();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any other exception ends the loop for good, and since there is one dispatcher,
                // no multiplexer gets further data.
                mKeepRunning.set(false);
                CAT.log("multiplexThreadError", e);
            }
        }

        CommonFileUtil.close(mSelector);
    }
}

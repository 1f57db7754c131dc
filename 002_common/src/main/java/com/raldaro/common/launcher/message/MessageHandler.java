package com.raldaro.common.launcher.message;

import com.raldaro.common.log.LogCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends messages to launchers via
 * {@link #sendMessage(String, String, Message)} and dispatches incoming
 * messages to the registered listeners.
 */
public class MessageHandler
{
    private static final LogCategory CAT =
        LogCategory.getInstance(com.raldaro.common.launcher.message.MessageHandler.class);
    
    /**
     * Listeners are kept in registration order and guarded by synchronizing on the list itself.
     * Duplicates are allowed, so a listener added twice is called twice, and removeListener drops
     * one occurrence.
     */
    private static final List sListeners = new ArrayList();
    
    /**
     * Registers the provided {@link MessageListener} listener with this class.
     * 
     * @param listener
     *            the {@link MessageListener} listener to add.
     */
    public static void addListener(final MessageListener listener)
    {
        synchronized(sListeners)
        {
            sListeners.add(listener);
        }
    }
    
    /**
     * Removes the provided listener.
     */
    public static void removeListener(final MessageListener listener)
    {
        synchronized(sListeners)
        {
            sListeners.remove(listener);
        }
    }
    
    /**
     * Blocks while sending a message to the indicated launcher.
     * 
     * @param name
     *            the name of the launcher whose message queue should receive
     *            this message.
     * @param machine
     *            the name of the machine to send the message to.
     * @param outgoing
     *            the message to send.
     * 
     * @return the response message.
     * 
     * @throws IOException
     */
    public static native Message sendMessage(final String name,
                                             final String machine,
                                             final Message outgoing)
        throws IOException;
    
    /**
     * Called for each incoming message. Returns the first non-null listener response, or null if
     * no listener replies or already_handled was true on entry. Every listener is still called
     * after one has answered.
     */
    protected static Message incomingMessage(final int incoming_type,
                                             final byte[] incoming_data,
                                             boolean already_handled)
    {
        // Unpack into a Message object.
        final Message incoming = new Message(incoming_type, incoming_data);
        Message result = null;
        
        // Pass to all listeners.  Don't pass the real list, but instead make a
        // copy so that we avoid modifying a collection that might be being
        // iterated over.
        MessageListener[] listeners = null;
        
        synchronized(sListeners)
        {
            // The snapshot is taken under the lock, so listeners may add or remove listeners
            // during their own callback.
            listeners =
                (MessageListener[])sListeners.toArray(new MessageListener[sListeners.size()]);
        }
        
        for (int lcv = 0; lcv < listeners.length; lcv++)
        {
            try
            {
                final Message response = listeners[lcv].handleMessage(incoming, already_handled);
                
                // Once a response is taken, the remaining listeners are passed already_handled as
                // true, and their responses are discarded.
                if (!already_handled && (response != null))
                {
                    result = response;
                    already_handled = true;
                }
            }
            catch (final Throwable t)
            {
                // ThreadDeath is rethrown so that stopping the thread is not swallowed by the
                // catch-all.
                if (t instanceof ThreadDeath)
                {
                    throw (ThreadDeath)t;
                }
                
                // Log and continue with the next listener.
                CAT.errorUnexpected("Listener callback for \"" +
                                    listeners[lcv].getClass().getName() +
                                    "\"" + " threw exception; ignoring it", t);
            }
        }
        
        return result;
    }
}

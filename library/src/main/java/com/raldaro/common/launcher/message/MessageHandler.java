package com.raldaro.common.launcher.message;

import com.raldaro.common.log.LogCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A message handler.
 */

public class MessageHandler
{
    private static final LogCategory CAT = LogCategory.getInstance(MessageHandler.class);
    
    /**
     * Raw list guarded by its own monitor. Every read and write synchronizes on it.
     */
    private static final List sListeners = new ArrayList();
    
    /**
     * Register for message notifications.
     * 
     * @param listener  The callback which is triggered.
     */
    public static void addListener(MessageListener listener)
    {
        // Duplicates are not filtered. A listener added twice is called twice per message, and one
        // removeListener call takes away only one occurrence.
        synchronized(sListeners) {
            sListeners.add(listener);
        }
    }
    
    /**
     * Remove a registered listener. 
     * 
     * @param listener  The callback to remove.
     */
    public static void removeListener(MessageListener listener)
    {
        synchronized(sListeners) {
            sListeners.remove(listener);
        }
    }
    
    /**
     * Sends a message to the remote-side.
     * 
     * @param host   The IP address (a string)
     * @param port   The port to send it to.
     * @param cmd    The message to be sent.
     * @return           A message returned by the other side as a result of the
     *                   a call to incoming message.
     * @throws IOException  Thrown if an I/O error occurs.
     */
    public static native Message sendMessage(String host, String port, Message cmd) throws IOException;   
 
    /**
     * This function is called from native code when a message has been received.
     * The message is forwarded to every registered listener.
     * 
     *   - Call handleMessage in each registered listener
     *   - Forward the first non-null result back to the native code
     * 
     * @param message_type       The type of the message.
     * @param response_expected  Whether a response is expected for the message.
     * @param message_data       The contents of the message.
     * @param already_handled    Whether the message has already been handled.
     * 
     * @return  The response to send back to the sender.
     */
    protected static Message incomingMessage(int message_type, boolean response_expected, byte [] message_data, 
                                             boolean already_handled)
    {
        Message incoming = new Message(message_type, message_data);
        incoming.setResponseExpected(response_expected);
        Message result      = null;
        MessageListener [] listeners = null;
        
        synchronized(sListeners) {
            // Snapshot taken under the lock so listeners run without holding it. A listener may
            // add or remove listeners during its callback; the change applies from the next
            // message.
            listeners = (MessageListener [])sListeners.toArray(new MessageListener[sListeners.size()]);       
        }
                
        //  Call all registered listeners.
        //
        for (int i = 0; i < listeners.length; i++) {
            try {
                // Every listener is called even after one has answered. The already_handled flag
                // tells later listeners that a response exists.
                Message response = listeners[i].handleMessage(incoming, already_handled);

                //  The first listener that returns a non-null message "wins".  After
                //  that, no more responses are allowed.
                //
                if (!already_handled && response != null) {
                    // If already_handled was true on entry, no listener response is kept, and the
                    // result stays null.
                    result          = response;
                    already_handled = true;
                }
            }                  

            //  Failures in a listener are logged and ignored; ThreadDeath is
            //  passed on.
            //
            catch (Throwable t) {
                if (t instanceof ThreadDeath) {
                    // ThreadDeath is rethrown so a stopped thread still terminates instead of
                    // being logged and swallowed.
                    throw (ThreadDeath)t;
                }
                CAT.errorUnexpected("Listener callback for \"" + listeners[i].getClass().getName() + "\"" +  
                                    " threw exception; ignoring it", t);                 
            }
        }
        
        // Null when no listener responded or when the message was already handled on entry.
        return result;
    }
}

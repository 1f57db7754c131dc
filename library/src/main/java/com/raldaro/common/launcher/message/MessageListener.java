package com.raldaro.common.launcher.message;

/**
 * Receives the messages that MessageHandler takes in, and may answer them.
 */
public interface MessageListener
{
    /**
     * Called for each incoming message.
     * 
     * @param message         The incoming message.
     * @param alreadyHandled  Whether another listener has already answered the message.
     * @return  The reply to send back, or <code>null</code> for no reply.
     */
    Message handleMessage(Message message, boolean alreadyHandled);
}

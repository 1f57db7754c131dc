package com.raldaro.common.log;

/**
 * Decides under which id <code>LogCategory.logOnce</code> records a message as logged, and so
 * which calls count as the same message.
 */
public interface LogOncePolicy {

    /**
     * @param category name of the category logging the message
     * @param token the message token
     * @return the id the message is recorded under
     */
    String getMessageId(String category, String token);

}

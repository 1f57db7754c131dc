/*
 * Integer type codes carried by Message, grouped into core requests and replies, process runner
 * traffic, debug-level control and one application-specific type.
 */
package com.raldaro.common.launcher.message;

public final class MessageConstants
{
    // Core messages.
    public static final int QCN_INVALID_MESSAGE        = 0;
    public static final int QCN_NO_RESPONSE            = 1;
    /**
     * Process.incomingMessage answers every runner message it accepts with this type, and any
     * other command with QCN_INVALID_MESSAGE.
     */
    public static final int QCN_OK_RESPONSE            = 2;
    public static final int QCN_ERROR_RESPONSE         = 3;
    public static final int QCN_STOP_REQUEST           = 4;
    public static final int QCN_THREAD_DUMP_REQUEST    = 5;
    public static final int QCN_SUPPORT_BUNDLE_REQUEST = 6;
    
    // Process runner messages.
    public static final int QCN_RUNNER_OK          = 7;
    public static final int QCN_RUNNER_ERROR       = 8;
    public static final int QCN_RUNNER_START       = 9;
    public static final int QCN_RUNNER_STOP        = 10;
    public static final int QCN_RUNNER_INVALID     = 11;
    public static final int QCN_RUNNER_STDIN_NAME  = 12;
    /**
     * ProcessMessage accepts only types from QCN_RUNNER_OK up to this value inclusive, so a runner
     * type numbered outside 7 to 13 is rejected by its range checks.
     */
    public static final int QCN_RUNNER_MSG         = 13;
    
    // Debugging control.
    public static final int QCN_SET_GLOBAL_DEBUG_LEVEL = 15;
    public static final int QCN_ADD_DEBUG_LEVEL        = 16;
    public static final int QCN_REMOVE_DEBUG_LEVEL     = 17;
    
    // Application-specific message type.
    public static final int QCN_USER_DEFINED_MSG = 10001;
}

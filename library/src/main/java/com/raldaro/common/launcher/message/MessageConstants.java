package com.raldaro.common.launcher.message;

/**
 * Constants for defined message command types.
 *
 */
public final class MessageConstants
{    
    //  Constants for the control messages.
    //
    public static final int QCN_INVALID_MESSAGE               = 0;
    
    public static final int QCN_NO_RESPONSE                   = 1;
    
    public static final int QCN_OK_RESPONSE                   = 2;
    
    public static final int QCN_ERROR_RESPONSE                = 3;
    
    public static final int QCN_STOP_REQUEST                  = 4;
    
    public static final int QCN_THREAD_DUMP_REQUEST           = 5;
    
    public static final int QCN_SUPPORT_BUNDLE_REQUEST        = 6;
    
    
    //  Constants for the QCN_RUNNER_* messages.
    //
    public static final int QCN_RUNNER_OK                     = 7;
    public static final int QCN_RUNNER_ERROR                  = 8;
    public static final int QCN_RUNNER_STOP                   = 9;
    public static final int QCN_RUNNER_INVALID                = 10;
    public static final int QCN_RUNNER_CONFIGURE_APP          = 11;
    public static final int QCN_RUNNER_APP_READY              = 12;
    /**
     * ProcessMessage accepts only types from QCN_RUNNER_OK to QCN_RUNNER_MSG inclusive (7 to 13).
     * A new runner message must fall inside that range, or those bounds must change.
     */
    public static final int QCN_RUNNER_MSG                    = 13;
    
    //  Constants for the debug level messages.
    //
    public static final int QCN_SET_GLOBAL_DEBUG_LEVEL        = 15;
    /**
     * These numbers are exchanged as message types with the peer on the other side of
     * sendMessage/incomingMessage, so existing values must keep their numbers.
     */
    public static final int QCN_ADD_DEBUG_LEVEL               = 16;
    public static final int QCN_REMOVE_DEBUG_LEVEL            = 17; 

    
    //  Constants for user code to implement their own control messages.
    //
    public static final int QCN_USER_DEFINED_MSG              = 10001;
}

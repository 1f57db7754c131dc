package com.raldaro.common.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Stands in for a throwable that is known only from its text, e.g. one read back from a text log:
 * it answers with the class name, messages and stack trace text it was given.
 */
public class FakeThrowable extends Throwable
{
    private static final long serialVersionUID = 1L;

    private final String mLocalizedMessage;
    private final String mStackTraceText;
    private final String mClassName;

    /**
     * @param message the message
     * @param localizedMessage the localized message
     * @param stackTraceText the whole trace as printed, first line included
     * @param className the name of the class of the original throwable
     */
    public FakeThrowable(String message, String localizedMessage, String stackTraceText, String className)
    {
        super(message);
        mLocalizedMessage = localizedMessage;
        mStackTraceText = stackTraceText;
        mClassName = className;
    }

    public String getLocalizedMessage()
    {
        return mLocalizedMessage;
    }

    public String toString()
    {
        String message = getMessage();
        return message == null ? mClassName : mClassName + ": " + message;
    }

    public void printStackTrace(PrintStream s)
    {
        s.println(mStackTraceText);
    }

    public void printStackTrace(PrintWriter s)
    {
        s.println(mStackTraceText);
    }
}

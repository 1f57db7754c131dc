package com.raldaro.common.util;

/**
 * A checked exception that may wrap the exception that caused it.
 */
public class WrappingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WrappingException(String message)
    {
        super(message);
    }

    public WrappingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

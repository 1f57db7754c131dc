package com.raldaro.common.util;

/**
 * Thrown when an operation finds that it has been cancelled.
 */
public class OperationCancelledException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OperationCancelledException()
    {
    }
}

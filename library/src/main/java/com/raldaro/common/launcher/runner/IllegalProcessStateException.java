package com.raldaro.common.launcher.runner;

/**
 * This checked exception is thrown when an action is attempted on a
 * {@link Process} that is not valid for the current state of the process
 * (e.g., calling {@link Process#getExitCode()} on a process that is still
 * running).
 */
public class IllegalProcessStateException extends ProcessException
{
    /**
     * A fixed value keeps serialized instances compatible as long as this value stays the same.
     */
    private static final long serialVersionUID = 1L;
    
    public IllegalProcessStateException(final String msg)
    {
        super(msg);
    }
    
    public IllegalProcessStateException(final Throwable t)
    {
        super(t);
    }
    
    public IllegalProcessStateException(final String msg, final Throwable t)
    {
        super(msg, t);
    }
}

package com.raldaro.common.launcher.runner;

/**
 * The checked exception from which the failures of the process runner derive, such as an
 * action that is not valid in the state of a process or a runner message that cannot be read.
 */
public class ProcessException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ProcessException(final String msg)
    {
        super(msg);
    }

    public ProcessException(final Throwable t)
    {
        super(t);
    }

    public ProcessException(final String msg, final Throwable t)
    {
        super(msg, t);
    }
}

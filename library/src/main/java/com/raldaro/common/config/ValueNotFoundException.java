package com.raldaro.common.config;

/**
 * Thrown when a named value is not in a configuration.
 */
public class ValueNotFoundException extends RuntimeException
{
    /**
     * The message names the value and the config, e.g. "PollInterval in monitor".
     */
    public ValueNotFoundException(String config, String name)
    {
        super(name + " in " + config);
    }

    private static final long serialVersionUID = 1L;
}

package com.raldaro.common.config;

/**
 * Thrown when no lookup method could provide a configuration. Callers attach the last failure with
 * initCause.
 */
public class ConfigNotFoundException extends RuntimeException
{
    public ConfigNotFoundException(String name)
    {
        super(name);
    }

    private static final long serialVersionUID = 1L;
}

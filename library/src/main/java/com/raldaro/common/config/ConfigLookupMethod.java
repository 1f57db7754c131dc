package com.raldaro.common.config;

import java.io.IOException;

/**
 * One place where ConfigManager looks for configuration files.
 */
public interface ConfigLookupMethod
{
    /**
     * A name for log messages.
     */
    String getName();

    /**
     * Returns the opened file, or null when this method does not have it.
     */
    LookupResult lookup(String fileName) throws IOException;
}

package com.raldaro.common.config;

/**
 * Thrown when a version map config has no config name for a version.
 */
public class VersionedConfigNotFoundException extends RuntimeException
{
    public VersionedConfigNotFoundException(String version, String mapName)
    {
        super("Version " + version + " in " + mapName);
    }

    private static final long serialVersionUID = 1L;
}

package com.raldaro.common.config;

import java.io.File;

/**
 * Thrown if backing up a config file failed.
 */

public class ConfigBackupFailureException extends ConfigNotWritableException {
    /**
     * Fixed so serialized instances stay readable across builds while the fields are unchanged.
     */
    private static final long serialVersionUID = 6944395148451366282L;

    /**
     * Constructor.
     * 
     * @param category The name of the config that failed to save.
     * @param configFile The file in which the config is stored.
     */
    public ConfigBackupFailureException(final String category, final File configFile) {
        super(category, configFile);
    }
}

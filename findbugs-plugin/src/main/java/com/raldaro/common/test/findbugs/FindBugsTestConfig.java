/*
 * Base for the wrapped configs of the FindBugs test detectors. It holds one ConfigManager shared
 * by every subclass. The static block sets it up once when the class loads, pointing it at the
 * directory named by the system property unittest.config.dir. If the property is unset, no lookup
 * method is added and only a warning is printed to standard error.
 */
package com.raldaro.common.test.findbugs;

import com.raldaro.common.config.AbstractConfigWrapper;
import com.raldaro.common.config.Config;
import com.raldaro.common.config.ConfigManager;
import com.raldaro.common.config.FileLookupMethod;
import com.raldaro.common.config.InvalidValueException;

import java.io.File;

/**
 * Provides common functionality used by the various wrapped configs used by the FindBugs test detectors.
 *
 */
public class FindBugsTestConfig extends AbstractConfigWrapper {
    /**
     * Static, so every subclass reaches this one manager through getConfigManager.
     */
    private static final ConfigManager sConfigManager = new ConfigManager();

    static {
        // Load the various configs from the directory described by
        // the system property unittest.config.dir.
        if (System.getProperty("unittest.config.dir") != null) {
            File config_dir = new File(System.getProperty("unittest.config.dir"));

            // A path that is not a directory is still registered below; the only reaction is this
            // warning.
            if (!config_dir.isDirectory()) {
                System.err.println("The system property unittest.config.dir was set to "
                    + config_dir
                    + " which does not exist. "
                    + "This will probably end badly.");
            }
            sConfigManager.addLookupMethod(new FileLookupMethod(config_dir));
        } else {
            System.err.println("The system property unittest.config.dir was not set so the config files required by the Quest common FindBugs tests will not be loaded and the tests will fail.");
        }
    }

    public FindBugsTestConfig(final Config config) throws InvalidValueException {
        super(config);
    }

    protected static ConfigManager getConfigManager() {
        return sConfigManager;
    }
}

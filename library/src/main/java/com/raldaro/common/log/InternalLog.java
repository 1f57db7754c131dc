package com.raldaro.common.log;

import java.io.PrintStream;

/**
 * Logging for the logging system itself. Messages go straight to standard error, never through
 * LogCategory; debug messages and ignored exceptions only when the default debug level is above 0.
 */
public final class InternalLog {

    private InternalLog() {
    }

    public static void debug(String message) {
        debug(message, null);
    }

    public static void debug(String message, Throwable throwable) {
        if (DebugLevel.getDefaultDebugLevel() > 0) {
            print("DEBUG", message, throwable);
        }
    }

    public static void ignoreException(String message, Throwable throwable) {
        debug("Ignored exception: " + message, throwable);
    }

    public static void info(String message) {
        print("INFO", message, null);
    }

    public static void warn(String message) {
        print("WARN", message, null);
    }

    public static void error(String message, Throwable throwable) {
        print("ERROR", message, throwable);
    }

    private static void print(String level, String message, Throwable throwable) {
        final PrintStream err = System.err;
        synchronized (err) {
            err.println("[log] " + level + " " + message);
            if (throwable != null) {
                throwable.printStackTrace(err);
            }
        }
    }

}

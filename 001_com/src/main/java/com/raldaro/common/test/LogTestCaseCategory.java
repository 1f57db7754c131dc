/*
 * Hands out one shared logging category per name for test code, creating it on first request and
 * caching it in a static map. Callers normally ask by class, which reduces to the class name. Each
 * level method passes its own fixed level and an optional throwable to logRaw, and a
 * single-argument overload passes null as the throwable.
 */
package com.raldaro.common.test;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.log.LogLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging utility for tests.
 */
public class LogTestCaseCategory extends LogCategory {
    /**
     * Maps a category name to its category. The map is only read or written inside the
     * synchronized lookup, so every caller asking for one name gets the same instance.
     */
    private static Map sTestLogCategories = new HashMap();

    /**
     * Returns the shared test category named after the given class.
     */
    public static LogTestCaseCategory getTestInstance(Class clazz) {
        // Class.getName gives the fully qualified binary name, so a nested class is keyed as
        // Outer$Inner, not by its simple name.
        return getLogTestCaseCategory(clazz.getName());
    }

    /**
     * Synchronized on the class so the check-then-put is atomic. Otherwise two threads asking for
     * "a.B" at once could each build a category and one would be overwritten.
     */
    protected synchronized static LogTestCaseCategory getLogTestCaseCategory(String name) {
        LogTestCaseCategory logCategory;

        if (sTestLogCategories.containsKey(name)) {
            logCategory = (LogTestCaseCategory) sTestLogCategories.get(name);
        } else {
            logCategory = new LogTestCaseCategory(name);
            sTestLogCategories.put(name, logCategory);
        }

        return logCategory;
    }

    /**
     * Protected so that instances outside subclasses come from the cached lookup.
     */
    protected LogTestCaseCategory(String name) {
        super(name);
    }

    public void error(String message) {
        logRaw(LogLevel.ERROR, message, null);
    }

    public void error(String message, Throwable throwable) {
        logRaw(LogLevel.ERROR, message, throwable);
    }

    public void fatal(String message) {
        logRaw(LogLevel.FATAL, message, null);
    }

    public void fatal(String message, Throwable throwable) {
        logRaw(LogLevel.FATAL, message, throwable);
    }

    public void info(String message) {
        logRaw(LogLevel.INFO, message, null);
    }

    public void info(String message, Throwable throwable) {
        logRaw(LogLevel.INFO, message, throwable);
    }

    public void verbose(String message) {
        logRaw(LogLevel.VERBOSE, message, null);
    }

    public void verbose(String message, Throwable throwable) {
        logRaw(LogLevel.VERBOSE, message, throwable);
    }

    public void warn(String message) {
        logRaw(LogLevel.WARN, message, null);
    }

    public void warn(String message, Throwable throwable) {
        logRaw(LogLevel.WARN, message, throwable);
    }
}

package com.raldaro.common.test;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.log.LogLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Logger for test cases that passes every logging call straight
 * through to <code>logRaw</code>.  One instance is kept per name.
 */
public class LogTestCaseCategory extends LogCategory {

    /**
     * The static TestLogCategories
     */
    private static Map sTestLogCategories = new HashMap();

    /**
     * Returns the TestLogCategory for the given class
     *
     * @param clazz the class to get a TestLogCategory for
     * @return the TestLogCategory for the given class
     */
    public static LogTestCaseCategory getTestInstance(Class clazz) {
        return getLogTestCaseCategory(clazz.getName());
    }

    /**
     * Synchronized so that concurrent callers asking for the same name share one instance. Entries
     * are never removed, so an instance lasts for the life of the JVM.
     */
    protected synchronized static LogTestCaseCategory getLogTestCaseCategory(String name) {
        if (sTestLogCategories.containsKey(name)) {
            return (LogTestCaseCategory)sTestLogCategories.get(name);
        } else {
            // The constructor is protected, so outside this package and its subclasses instances
            // come only from here.
            LogTestCaseCategory logCategory = new LogTestCaseCategory(name);
            sTestLogCategories.put(name, logCategory);
            return logCategory;
        }
    }


    /**
     * Code outside the package should go through getTestInstance instead, so that one instance per
     * name is kept.
     */
    protected LogTestCaseCategory(String name) {
        super(name);
    }

    /**
     * Each level has two forms, and the one-argument form passes a null throwable.
     */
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

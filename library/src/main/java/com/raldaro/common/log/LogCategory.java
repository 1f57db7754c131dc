package com.raldaro.common.log;

import java.util.HashMap;
import java.util.Map;

/**
 * The logger of one class. Messages are logged either by token, with level and text from the
 * LogResources bundle of the class's package, or as raw text at the debug levels. Everything goes
 * to <code>LogManager.logToAllTargets</code>.
 *
 * <pre>
 * private static final LogCategory CAT = LogCategory.getInstance(Foo.class);
 * </pre>
 */
public class LogCategory {

    private static final String ERROR_UNEXPECTED_PREFIX = "Unexpected error: ";

    /**
     * Categories handed out by getInstance, keyed by class name.
     */
    private static final Map sCategories = new HashMap();

    private final String mName;
    private final LogOncePolicy mLogOncePolicy;

    /**
     * The debug level read from DebugLevel, and when it must be read again.
     */
    private int mDebugLevel;
    private long mDebugLevelExpiry;

    public static LogCategory getInstance(Class clazz) {
        return getInstance(clazz, null);
    }

    /**
     * @param logOncePolicy decides which logOnce calls count as the same message; null records
     *            each token once per category
     */
    public static LogCategory getInstance(Class clazz, LogOncePolicy logOncePolicy) {
        final String name = clazz.getName();
        synchronized (sCategories) {
            LogCategory cat = (LogCategory) sCategories.get(name);
            if (cat == null) {
                cat = new LogCategory(name, logOncePolicy);
                sCategories.put(name, cat);
            }
            return cat;
        }
    }

    /**
     * The text put before the message by errorUnexpected.
     */
    public static String getErrorUnexpectedPrefix() {
        return ERROR_UNEXPECTED_PREFIX;
    }

    /**
     * Does not touch LogManager, so LogManager can build its own category.
     */
    protected LogCategory(String name) {
        this(name, null);
    }

    private LogCategory(String name, LogOncePolicy logOncePolicy) {
        mName = name;
        mLogOncePolicy = logOncePolicy;
        mDebugLevelExpiry = Long.MIN_VALUE;
    }

    /**
     * The debug level of this category's class, as DebugLevel gives it; re-read once
     * <code>DebugLevel.getDebugLevelLifespanSeconds()</code> have passed.
     */
    public int getDebugLevel() {
        final long now = System.currentTimeMillis();
        synchronized (this) {
            if (now >= mDebugLevelExpiry) {
                mDebugLevel = DebugLevel.forClass(mName);
                mDebugLevelExpiry = now + DebugLevel.getDebugLevelLifespanSeconds() * 1000L;
            }
            return mDebugLevel;
        }
    }

    public boolean isDebugEnabled() {
        return getDebugLevel() >= 1;
    }

    public void debug(String message) {
        debug(message, null);
    }

    public void debug(String message, Throwable throwable) {
        if (isDebugEnabled()) {
            logRaw(LogLevel.DEBUG, message, throwable);
        }
    }

    public void debug2(String message) {
        if (getDebugLevel() >= 2) {
            logRaw(LogLevel.DEBUG2, message, null);
        }
    }

    /**
     * Records an exception the caller deliberately ignores; logged only when debug is on.
     */
    public void ignoreException(String message, Throwable throwable) {
        ignoreException(message, throwable, null);
    }

    public void ignoreException(String message, Throwable throwable, String source) {
        if (isDebugEnabled()) {
            logRaw(LogLevel.DEBUG, "Ignored exception: " + message, throwable, source);
        }
    }

    public void errorUnexpected(String message) {
        errorUnexpected(message, null);
    }

    public void errorUnexpected(String message, Throwable throwable) {
        logRaw(LogLevel.ERROR, ERROR_UNEXPECTED_PREFIX + message, throwable);
    }

    public void log(String token) {
        log(token, (Object[]) null, null, null);
    }

    public void log(String token, Object param) {
        log(token, new Object[] { param }, null, null);
    }

    public void log(String token, Object[] params) {
        log(token, params, null, null);
    }

    public void log(String token, Throwable throwable) {
        log(token, (Object[]) null, throwable, null);
    }

    public void log(String token, Object param, Throwable throwable) {
        log(token, new Object[] { param }, throwable, null);
    }

    public void log(String token, Object[] params, Throwable throwable) {
        log(token, params, throwable, null);
    }

    public void log(String token, Throwable throwable, String source) {
        log(token, (Object[]) null, throwable, source);
    }

    public void log(String token, Object[] params, String source) {
        log(token, params, null, source);
    }

    public void log(String token, Object[] params, Throwable throwable, String source) {
        logToAllTargets(new LocalizableLogMessage(getTimestamp(), mName, getThreadName(), token, params,
                throwable, source));
    }

    /**
     * Logs the token only the first time it is logged through this method, as recorded by
     * LogManager (see <code>LogManager.clearLogOnceMessagesCache</code>).
     */
    public void logOnce(String token) {
        logOnce(token, null);
    }

    public void logOnce(String token, Throwable throwable) {
        final String msgId = (mLogOncePolicy != null) ? mLogOncePolicy.getMessageId(mName, token)
                : mName + '.' + token;
        final LogManager manager = LogManager.getInstance();
        if (manager != null) {
            synchronized (sCategories) {
                if (manager.hasMessageBeenLogged(msgId)) {
                    return;
                }
                manager.messageHasBeenLogged(msgId);
            }
        }
        log(token, throwable);
    }

    /**
     * Logs the token followed by the entries of a configuration map.
     */
    public void config(String token, Object[] params, Map config) {
        logToAllTargets(new ConfigLogMessage(getTimestamp(), mName, getThreadName(), token, params, config,
                null));
    }

    /**
     * Builds the message for the token without logging it.
     */
    public LogMessage getMessage(String token, Object[] params, Throwable throwable) {
        return new LocalizableLogMessage(getTimestamp(), mName, getThreadName(), token, params, throwable,
                null);
    }

    protected void logRaw(LogLevel level, String message, Throwable throwable) {
        logRaw(level, message, throwable, null);
    }

    private void logRaw(LogLevel level, String message, Throwable throwable, String source) {
        logToAllTargets(new RawLogMessage(getTimestamp(), mName, getThreadName(), level, message, throwable,
                source));
    }

    private static String getThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * While LogManager is being built, its own thread sees no instance yet.
     */
    private static long getTimestamp() {
        final LogManager manager = LogManager.getInstance();
        return (manager != null) ? manager.getTimestamp() : System.currentTimeMillis();
    }

    private static void logToAllTargets(LogMessage message) {
        final LogManager manager = LogManager.getInstance();
        if (manager != null) {
            manager.logToAllTargets(message);
        } else if (message.getLevel().isGreaterThanOrEqualTo(LogLevel.WARN)) {
            InternalLog.error(message.getCategory() + " - " + message.getMessage(), message.getThrowable());
        } else {
            InternalLog.debug(message.getCategory() + " - " + message.getMessage(), message.getThrowable());
        }
    }

}

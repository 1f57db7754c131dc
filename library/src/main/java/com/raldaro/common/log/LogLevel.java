package com.raldaro.common.log;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Enumeration type which defines the different logging levels.
 * 
 */
public final class LogLevel
    implements Serializable
{
    private static final long serialVersionUID = -457193272317850873L;

    /**
     * This must stay declared above the level constants. Their constructors register here during
     * class initialisation and would otherwise find a null map.
     */
    private static final Map sLogLevels = new HashMap(); // Indexed on names
    /**
     * Only ever grows. It keeps the longest name seen even if that level is later replaced.
     */
    private static int sMaxNameLength = 0;

    /**
     * Off logging level. No logging is done at this level.
     */
    public static final int OFF_LEVEL = Integer.MAX_VALUE;

    /**
     * Fatal logging level.
     */
    public static final int FATAL_LEVEL = 5000;

    /**
     * Error logging level.
     */
    public static final int ERROR_LEVEL = 4000;

    /**
     * Warn logging level.
     */
    public static final int WARN_LEVEL = 3000;

    /**
     * Info logging level.
     */
    public static final int INFO_LEVEL = 2000;

    /**
     * Verbose logging level.
     */
    public static final int VERBOSE_LEVEL = 1500;

    /**
     * Debug logging level.
     */
    public static final int DEBUG_LEVEL = 1000;

    /**
     * Secondary debug logging level.
     */
    public static final int DEBUG2_LEVEL = 500;

    /**
     * All logging level. All possible logging.
     */
    public static final int ALL_LEVEL = 0;

    /**
     * LogLevel instance corresponding to OFF_LEVEL.
     */
    public static final LogLevel OFF = new LogLevel(OFF_LEVEL, "OFF");

    /**
     * LogLevel instance corresponding to FATAL_LEVEL.
     */
    public static final LogLevel FATAL = new LogLevel(FATAL_LEVEL, "FATAL");

    /**
     * LogLevel instance corresponding to ERROR_LEVEL.
     */
    public static final LogLevel ERROR = new LogLevel(ERROR_LEVEL, "ERROR");

    /**
     * LogLevel instance corresponding to WARN_LEVEL.
     */
    public static final LogLevel WARN = new LogLevel(WARN_LEVEL, "WARN");

    /**
     * LogLevel instance corresponding to INFO_LEVEL.
     */
    public static final LogLevel INFO = new LogLevel(INFO_LEVEL, "INFO");

    /**
     * LogLevel instance corresponding to VERBOSE_LEVEL.
     */
    public static final LogLevel VERBOSE = new LogLevel(VERBOSE_LEVEL, "VERBOSE");

    /**
     * LogLevel instance corresponding to DEBUG_LEVEL.
     */
    public static final LogLevel DEBUG = new LogLevel(DEBUG_LEVEL, "DEBUG");

    /**
     * LogLevel instance corresponding to DEBUG2_LEVEL.
     */
    public static final LogLevel DEBUG2 = new LogLevel(DEBUG2_LEVEL, "DEBUG2");

    /**
     * LogLevel instance corresponding to ALL_LEVEL.
     */
    public static final LogLevel ALL = new LogLevel(ALL_LEVEL, "ALL");

    /**
     * Find a LogLevel with the specified level.
     * @param level The LogLevel to find by number.
     * @return The found level. If a specific constant or registered value
     * is not found then a new instance is created and registered under
     * the name "LEVEL" followed by the numerical level value.
     */
    public static LogLevel valueOf(int level)
    {
        // Predefined levels always return their constant, even if another instance later
        // registered under the same name.
        switch (level) {
            case OFF_LEVEL:
                return OFF;
            case FATAL_LEVEL:
                return FATAL;
            case ERROR_LEVEL:
                return ERROR;
            case WARN_LEVEL:
                return WARN;
            case INFO_LEVEL:
                return INFO;
            case VERBOSE_LEVEL:
                return VERBOSE;
            case DEBUG_LEVEL:
                return DEBUG;
            case DEBUG2_LEVEL:
                return DEBUG2;
            case ALL_LEVEL:
                return ALL;
            default:
                break;
        }

        // Check if numeric levels are registered and if so return that one.
        Iterator it = sLogLevels.values().iterator();
        while (it.hasNext()) {
            LogLevel logLevel = (LogLevel) it.next();
            if (logLevel.getLevel() == level) {
                return logLevel;
            }
        }

        // If not registered then use a name based on the numeric level.
        return new LogLevel(level, new StringBuffer().append("LEVEL")
                .append(level)
                .toString());
    }

    /**
     * Find a LogLevel with the specified name.
     * @param name The name
     * @return The found level, or null if no registered level exists with
     * the name.
     */
    public static LogLevel valueOf(String name)
    {
        // The name is trimmed but matched case-sensitively; a null name throws
        // NullPointerException.
        return (LogLevel) sLogLevels.get(name.trim());
    }

    /**
     * @return Returns the maximum name length.
     */
    public static int getMaxNameLength()
    {
        return sMaxNameLength;
    }

    /**
     * Finds the maximum log level name length in the registered log levels
     * which are equal or above the specified threshold level. This is useful
     * when aligning all the level names for display.
     */
    public static int getMaxNameLength(LogLevel threshold)
    {
        int len = 0;
        Iterator it = sLogLevels.values().iterator();
        while (it.hasNext()) {
            LogLevel level = (LogLevel) it.next();
            // Higher numbers are more severe, so a DEBUG threshold counts DEBUG and everything
            // above it.
            if (level.isGreaterThanOrEqualTo(threshold) && level.getName().length() > len) {
                len = level.getName().length();
            }
        }
        return len;
    }

    private final int mLevel;
    /**
     * The name is not serialised, so a deserialised instance has a null name until readResolve
     * replaces it.
     */
    private final transient String mName;

    /**
     * Registers the level with the specified name.
     */
    public LogLevel(int level, String name)
    {
        mLevel = level;
        mName = name;
        // Registering a name that already exists replaces the earlier instance in the lookup by
        // name.
        sLogLevels.put(mName, this);
        if (name.length() > sMaxNameLength) {
            sMaxNameLength = name.length();
        }
    }

    /**
     * @return Returns the level.
     */
    public int getLevel()
    {
        return mLevel;
    }

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Checks if this log level instances is less than
     * the specified log level instance.
     */
    public boolean isLessThan(LogLevel other)
    {
        return mLevel < other.mLevel;
    }

    /**
     * Checks if this log level instances is less than
     * or equal to the specified log level instance.
     */
    public boolean isLessThanOrEqualTo(LogLevel other)
    {
        return mLevel <= other.mLevel;
    }

    /**
     * Checks if this log level instances is greater than
     * the specified log level instance.
     */
    public boolean isGreaterThan(LogLevel other)
    {
        return mLevel > other.mLevel;
    }

    /**
     * Checks if this log level instances is greater than
     * or equal to the specified log level instance.
     */
    public boolean isGreaterThanOrEqualTo(LogLevel other)
    {
        return mLevel >= other.mLevel;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return mName;
    }

    /**
     * Equality and hashing use only the numeric level, so two instances with different names but
     * the same level are equal.
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof LogLevel)) return false;
        final LogLevel logLevel = (LogLevel) o;
        if (mLevel != logLevel.mLevel) return false;
        return true;
    }

    public int hashCode()
    {
        return mLevel;
    }

    private Object readResolve()
        throws ObjectStreamException
    {
        // Deserialisation returns the canonical instance for the numeric level, restoring the
        // name.
        return valueOf(mLevel);
    }
}

/*
 * Holds the fields every log message shares, each set once in the constructor: timestamp,
 * category, thread name, optional throwable and optional source, while subclasses supply the level
 * and the text.
 */
package com.raldaro.common.log;

public abstract class AbstractLogMessage implements LogMessage {

    static final long serialVersionUID = 8448261534983933269L;

    protected final long mTimestamp;
    protected final String mCategory;
    protected final String mThreadName;
    protected final Throwable mThrowable;
    protected final String mSource;

    /**
     * Delegates to the full constructor with a null source, so getSource returns null.
     */
    public AbstractLogMessage(long timestamp, String category, String threadName, Throwable throwable) {
        this(timestamp, category, threadName, throwable, null);
    }

    public AbstractLogMessage(long timestamp, String category, String threadName, Throwable throwable,
            String source) {
        mTimestamp = timestamp;
        // Only the category is checked: a null or empty one throws IllegalArgumentException, and
        // the other arguments may be null.
        if ((category == null) || (category.length() == 0)) {
            throw new IllegalArgumentException("category is null or empty");
        }
        mCategory = category;
        mThreadName = threadName;
        mThrowable = throwable;
        mSource = source;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getCategory() {
        return mCategory;
    }

    public abstract LogLevel getLevel();

    public String getThreadName() {
        return mThreadName;
    }

    public abstract String getMessage();

    public Throwable getThrowable() {
        return mThrowable;
    }

    public String getSource() {
        return mSource;
    }

    /**
     * Level, message text and source are left out of this form.
     */
    public String toString() {
        return "[" + mTimestamp + "], [" + mCategory + "], [" + mThreadName + "], [" + mThrowable + "]";
    }

}

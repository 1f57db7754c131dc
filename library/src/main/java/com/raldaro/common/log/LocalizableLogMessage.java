package com.raldaro.common.log;

/**
 * A message logged by token. Its level and text come from the LogResources bundle of the
 * category's package, under the keys <code>&lt;SimpleClassName&gt;.&lt;token&gt;</code> and
 * <code>&lt;SimpleClassName&gt;.&lt;token&gt;.level</code>. The text is built in the current locale
 * each time it is asked for.
 */
public class LocalizableLogMessage extends AbstractLogMessage {

    private static final long serialVersionUID = -3307722394757284186L;

    private final String mToken;
    private final Object[] mParams;
    private final LogLevel mLevel;

    public LocalizableLogMessage(long timestamp, String category, String threadName, String token,
            Object[] params, Throwable throwable, String source) {
        super(timestamp, category, threadName, throwable, source);
        mToken = token;
        mParams = params;
        mLevel = getBundle().getLevel(getClassName(), mToken);
    }

    public LogLevel getLevel() {
        return mLevel;
    }

    public String getMessage() {
        return getBundle().getMessage(getClassName(), mToken, mParams);
    }

    public LogMessage localize() {
        return new RawLogMessage(mTimestamp, mCategory, mThreadName, mLevel, getMessage(), mThrowable,
                mSource);
    }

    private LogResourceBundle getBundle() {
        return LogResourceBundle.getInstance(mCategory);
    }

    /**
     * The category name without its package.
     */
    private String getClassName() {
        return mCategory.substring(mCategory.lastIndexOf('.') + 1);
    }

    public String toString() {
        return super.toString() + ", [" + mLevel + "], [" + mToken + "]";
    }

}

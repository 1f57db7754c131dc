/*
 * Accepts a log message when the pattern is found in any of its text fields. The fields include
 * the throwable's toString and the timestamp formatted as yyyy-MM-dd HH:mm:ss.SSS.
 */
package com.raldaro.common.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/*
 * Accept messages whose "interesting" fields match a given regular expression.
 */
public class AnyFieldRegexpFilter implements LogMessageFilter {

    /**
     * SimpleDateFormat keeps internal state, so each filter holds its own instance, and
     * cloneFilter gives each copy a fresh one.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final Pattern mPattern;

	/**
	 * @param pattern
	 *            The regular expression.
	 */
    public AnyFieldRegexpFilter(Pattern pattern) {
        mPattern = pattern;
    }

    public boolean matches(LogMessage message) {
        // Fields are tried in order and || stops at the first hit, so the timestamp is only
        // formatted when nothing else matched.
        return
                checkMatch(message.getMessage(), mPattern)
                || checkMatch(message.getCategory(), mPattern)
                || checkMatch(message.getThreadName(), mPattern)
                || checkMatch(message.getSource(), mPattern)
                || checkMatch(message.getLevel().getName(), mPattern)
                || (message.getThrowable() != null && checkMatch(message.getThrowable().toString(), mPattern))
                || checkMatch(mDateFormat.format(new Date(message.getTimestamp())), mPattern);
    }

    public LogMessageFilter cloneFilter() {
        return new AnyFieldRegexpFilter(mPattern);
    }

    private boolean checkMatch(String string, Pattern pattern) {
        // find() accepts a match anywhere in the string rather than requiring the whole string to
        // match. A null field never matches.
        return string != null && pattern.matcher(string).find();
    }

}

/*
 * Accepts a log message when the pattern is found in one chosen field. The public constructor
 * turns the field name into a private int code through lookupField, which rejects unknown names.
 * matches switches on that code, and cloneFilter passes the stored code to the private
 * constructor, so no second name lookup happens.
 */
package com.raldaro.common.log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/*
 * Accept messages whose field matches a given regular expression, where field
 * is one of the following:
 *
 * <p>
 * - Message<br>
 * - Category<br>
 * - Thread<br>
 * - Source<br>
 * - Level<br>
 * - Exception<br>
 * - Timestamp<br>
 * </p>
 */
public class FieldRegexpFilter implements LogMessageFilter {

    /**
     * Each instance has its own formatter, since SimpleDateFormat keeps state. Timestamps are
     * matched in the form yyyy-MM-dd HH:mm:ss.SSS.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final Pattern mPattern;
    private final int mField;

	/**
	 * These codes are only compared within this class, as switch labels and lookup results, so
	 * they only need to be distinct.
	 */
	private static final int MESSAGE = 1;
	private static final int CATEGORY = 2;
	private static final int THREAD = 3;
	private static final int SOURCE = 5;
	private static final int LEVEL = 6;
	private static final int EXCEPTION = 7;
	private static final int TIMESTAMP = 8;

	/**
	 * Constructor for FieldRegexpFilter.
	 * 
	 * @param pattern
	 * @param field
	 */
    public FieldRegexpFilter(Pattern pattern, String field) {
    	// A null or unknown field name throws IllegalArgumentException here, before any field is
    	// set. Names are case-sensitive, so "message" is rejected.
    	this(pattern, lookupField(field));
    }    

	/**
	 * Constructor for FieldRegexpFilter.
	 * 
	 * @param pattern
	 * @param field
	 */
	private FieldRegexpFilter(Pattern pattern, int field) {
		mPattern = pattern;
		mField = field;
	}

	public boolean matches(LogMessage message) {
		switch (mField) {
			case MESSAGE :
				return checkMatch(message.getMessage(), mPattern);
			case CATEGORY :
				return checkMatch(message.getCategory(), mPattern);
			case THREAD :
				return checkMatch(message.getThreadName(), mPattern);
			case SOURCE :
				return checkMatch(message.getSource(), mPattern);
			case LEVEL :
				return checkMatch(message.getLevel().getName(), mPattern);
			case EXCEPTION :
				// A message without a throwable never matches on this field.
				return message.getThrowable() != null && checkMatch(message.getThrowable().toString(), mPattern);
			case TIMESTAMP :
				return checkMatch(mDateFormat.format(new Date(message.getTimestamp())), mPattern);
		}
		// Filters built through the public constructor never get here, because lookupField returns
		// only codes that are handled above.
		return false;
	}

    private boolean checkMatch(String string, Pattern pattern) {
        return string != null && pattern.matcher(string).find();
    }

    public LogMessageFilter cloneFilter() {
        return new FieldRegexpFilter(mPattern, mField);
    }
    
    private static int lookupField(String field) {
		// Comparisons are exact and case-sensitive. A null name fails every equals test and falls
		// through to the throw.
		if ("Message".equals(field))
			return MESSAGE;
		if ("Category".equals(field))
			return CATEGORY;
		if ("Thread".equals(field))
			return THREAD;
		if ("Source".equals(field))
			return SOURCE;
		if ("Level".equals(field))
			return LEVEL;
		if ("Exception".equals(field))
			return EXCEPTION;
		if ("Timestamp".equals(field))
			return TIMESTAMP;
		throw new IllegalArgumentException("field");
    }
}

package com.raldaro.common.support.utils;

import com.raldaro.common.support.Logger;

/**
 * A {@link Logger} that writes through the {@link FailSafeLogManager}, so messages are kept even
 * before an output is set. The level word stands in the line's category field.
 */
public class FailSafeLogger implements Logger {
	private final String mName;

	public static FailSafeLogger get(Class clazz) {
		return new FailSafeLogger(clazz.getName());
	}

	private FailSafeLogger(String name) {
		mName = name;
	}

	public void info(String message) {
		FailSafeLogManager.getInstance().log(message, "INFO", mName, null);
	}

	public void error(String message) {
		FailSafeLogManager.getInstance().log(message, "ERROR", mName, null);
	}

	public void error(String message, Throwable t) {
		FailSafeLogManager.getInstance().log(message, "ERROR", mName, t);
	}

	public void ignoredException(String message, Throwable t) {
		FailSafeLogManager.getInstance().log(message, "IGNORED", mName, t);
	}
}

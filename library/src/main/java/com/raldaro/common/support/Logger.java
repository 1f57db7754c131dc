package com.raldaro.common.support;

/**
 * Logger handed to collectors while a bundle is being created. Its messages go to the bundle's
 * own log file.
 */
public interface Logger
{
	void info(String message);

	void error(String message);

	void error(String message, Throwable t);

	void ignoredException(String message, Throwable t);
}

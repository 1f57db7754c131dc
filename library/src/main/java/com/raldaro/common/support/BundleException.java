package com.raldaro.common.support;

/**
 * Thrown when a support bundle, or a part of it, can not be created.
 */
public class BundleException extends Exception
{
	public BundleException(String message)
	{
		super(message);
	}

	public BundleException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

package com.raldaro.common.credentials.types;

/**
 * Thrown when a {@link Credential} is attempted to be instantiated but the passed attributes are not valid.
 */
public class UnknownCredentialAttributeException extends Exception {
	// Serial version
	private static final long serialVersionUID = -5567580333284918766L;
	
	/**
	 * Constructor.
	 * 
	 * @param message a human-readable message indicating the cause
	 */
	public UnknownCredentialAttributeException(final String message) {
		// This is a checked exception thrown by the map-based credential constructors when a
		// required attribute is absent or not of the expected class. The message names that
		// attribute.
		super(message);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param message a human-readable message indicating the cause
	 * @param cause the Throwable instance that caused the exception
	 */
	public UnknownCredentialAttributeException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 * 
	 * @param cause the Throwable instance that caused the exception
	 */
	public UnknownCredentialAttributeException(final Throwable cause) {
		super(cause);
	}
}

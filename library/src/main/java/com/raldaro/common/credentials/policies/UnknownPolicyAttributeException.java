package com.raldaro.common.credentials.policies;

/**
 * Thrown when a {@link CredentialPolicy} is attempted to be instantiated but the passed attributes are not valid.
 */
public class UnknownPolicyAttributeException extends Exception {
	// Serial version
	private static final long serialVersionUID = -5628654169624429490L;
	
	/**
	 * Constructor.
	 * 
	 * @param message a human-readable message indicating the cause
	 */
	public UnknownPolicyAttributeException(final String message) {
		// This is a checked exception, so callers of every map-based policy constructor must
		// handle it. Messages name the policy URI and the first attribute that was missing or of
		// the wrong class.
		super(message);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param message a human-readable message indicating the cause
	 * @param cause the Throwable instance that caused the exception
	 */
	public UnknownPolicyAttributeException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param cause the Throwable instance that caused the exception
	 */
	public UnknownPolicyAttributeException(final Throwable cause) {
		super(cause);
	}
}

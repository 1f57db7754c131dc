package com.raldaro.common.credentials.types;

import java.security.Key;
import java.util.Map;
import java.util.UUID;

/**
 * Base class for all Credential subclasses that contain a RSA or DSA private key.
 */
public abstract class KeyCredential extends LoginCredential {
	/**
	 * Constructor, from attributes map
	 *
	 * @param id an UUID to uniquely identify this Credential
	 * @param purpose the purpose of this Credential (free-form)
	 * @param attrs the attributes map to use
	 * @throws UnknownCredentialAttributeException when required attributes are missing
	 */
	public KeyCredential(final UUID id, final String purpose, final Map<String, Object> attrs) throws UnknownCredentialAttributeException {
		// Key credentials also carry a username, which the map must hold as a char[] under
		// "username". Subclasses read and check their own key attribute after this constructor
		// returns.
		super(id, purpose, attrs);
	}
	
	/**
	 * Constructor, alternative
	 *
	 * @param id an UUID to uniquely identify this Credential
	 * @param purpose the purpose of this Credential (free-form)
	 * @param username the username field
	 */
	public KeyCredential(final UUID id, final String purpose, final String username) {
		super(id, purpose, username);
	}

	/**
	 * Gets the private key associated to this KeyCredential.
	 *
	 * @return the private Key instance
	 */
	abstract public Key getKey();
}

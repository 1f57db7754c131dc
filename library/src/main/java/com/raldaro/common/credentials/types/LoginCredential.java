package com.raldaro.common.credentials.types;

import java.util.Map;
import java.util.UUID;

/**
 * A Credential that contains a username that can be used to authenticate a publisher against a Forge instance.
 */
public class LoginCredential extends AbstractCredential {
	// Attributes
	private final String mUsername;
	
	/**
	 * Constructor, from attributes map
	 *
	 * @param id an UUID to uniquely identify this Credential
	 * @param purpose the purpose of this Credential (free-form)
	 * @param attrs the attributes map to use
	 * @throws UnknownCredentialAttributeException when required attributes are missing
	 */
	public LoginCredential(final UUID id, final String purpose, final Map<String, Object> attrs) throws UnknownCredentialAttributeException {
		super(id, purpose);

		// Check the username field
		final Object mUsername = attrs.get("username");
		// The username must be a char[], so a String value is rejected. Its characters are copied
		// into an interned String, and the caller's array is not kept.
		if ((mUsername == null) || !(mUsername instanceof char[])) {
			throw new UnknownCredentialAttributeException("Missing '" + "username" + "' attribute");
		}
		
		// Save
		this.mUsername = new String((char[])mUsername).intern();
	}
	
	/**
	 * Constructor, alternative
	 *
	 * @param id an UUID to uniquely identify this Credential
	 * @param purpose the purpose of this Credential (free-form)
	 * @param username the username field
	 */
	public LoginCredential(final UUID id, final String purpose, final String username) {
		super(id, purpose);
		this.mUsername = username;
	}

	/**
	 * @return the username to use to connect
	 */
	public String getUsername() {
		return mUsername;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CredentialType getType() {
		// Subclasses override this, so the reported type follows the most specific class that
		// overrides it.
		return CredentialType.LOGIN;
	}
}

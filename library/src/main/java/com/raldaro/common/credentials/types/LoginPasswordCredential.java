package com.raldaro.common.credentials.types;

import java.util.Map;
import java.util.UUID;

/**
 * Contains a username and a password. This type of credential can be used in any mechanism that requires a username and a password for authentication.
 */
public class LoginPasswordCredential extends LoginCredential {
	// Attributes
	private final String mPassword;
	
	/**
	 * Constructor, from attributes map
	 *
	 * @param id an UUID to uniquely identify this Credential
	 * @param purpose the purpose of this Credential (free-form)
	 * @param attrs the attributes map to use
	 * @throws UnknownCredentialAttributeException when required attributes are missing
	 */
	public LoginPasswordCredential(final UUID id, final String purpose, final Map<String, Object> attrs) throws UnknownCredentialAttributeException {
		// Username is checked before password, so when both are missing the error names username.
		super(id, purpose, attrs);
		
		// Check password
		final Object password = attrs.get("password");
		// The password must be a char[]. Its characters are copied into an interned String, and
		// the caller's array is not kept.
		if ((password == null) || !(password instanceof char[])) {
			throw new UnknownCredentialAttributeException("Missing '" + "password" + "' attribute");
		}
		mPassword = new String((char[])password).intern();
	}
	
	/**
	 * Constructor, alternative
	 *
	 * @param id an UUID to uniquely identify this Credential
	 * @param purpose the purpose of this Credential (free-form)
	 * @param username the username field
	 * @param password the password field
	 */
	public LoginPasswordCredential(final UUID id, final String purpose, final String username, final String password) {
		super(id, purpose, username);
		// The alternative constructor takes Strings directly and does no null or content check.
		mPassword = password;
	}

	/**
	 * @return the password to use to authenticate
	 */
	public String getPassword() {
		return mPassword;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CredentialType getType() {
		return CredentialType.LOGIN_PASSWORD;
	}
}

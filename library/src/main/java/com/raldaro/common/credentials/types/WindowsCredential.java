package com.raldaro.common.credentials.types;

import java.util.Map;
import java.util.UUID;

/**
 * Contains a username, password, and domain. This type of credential can be used in any mechanism that requires a username and a password for authentication such as Windows. The Domain attribute can be an empty string.
 */
public class WindowsCredential extends LoginPasswordCredential {
	// Attributes
	private final String mDomain;
	
	/**
	 * Constructor, from attributes map
	 *
	 * @param id an UUID to uniquely identify this Credential
	 * @param purpose the purpose of this Credential (free-form)
	 * @param attrs the attributes map to use
	 * @throws UnknownCredentialAttributeException when required attributes are missing
	 */
	public WindowsCredential(final UUID id, final String purpose, final Map<String, Object> attrs) throws UnknownCredentialAttributeException {
		super(id, purpose, attrs);
		
		// Check domain
		final Object domain = attrs.get("domain");
		// An empty char[] domain is accepted, but a missing or null domain is rejected. Username
		// and password have already been checked by the superclass constructors.
		if ((domain == null) || !(domain instanceof char[])) {
			throw new UnknownCredentialAttributeException("Missing '" + "domain" + "' attribute");
		}
		mDomain = new String((char[])domain).intern();
	}

	/**
	 * Constructor, alternative
	 *
	 * @param id an UUID to uniquely identify this Credential
	 * @param purpose the purpose of this Credential (free-form)
	 * @param domain the domain for authentication
	 * @param username the username to use
	 * @param password the password to use
	 */
	public WindowsCredential(final UUID id, final String purpose, final String domain, final String username, final String password) {
		// Parameter order here is domain, username, password, while the superclass takes username
		// and then password.
		super(id, purpose, username, password);
		this.mDomain = domain;
	}

	/**
	 * @return the domain for authentication
	 */
	public String getDomain() {
		return mDomain;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CredentialType getType() {
		return CredentialType.WINDOWS;
	}
}

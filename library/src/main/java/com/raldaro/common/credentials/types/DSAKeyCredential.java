package com.raldaro.common.credentials.types;

import java.security.Key;
import java.security.interfaces.DSAPrivateKey;
import java.util.Map;
import java.util.UUID;

/**
 * A Credential that contains a DSAPrivateKey.
 */
public class DSAKeyCredential extends KeyCredential {
	// Attributes
	private final Key mKey;
	
	/**
	 * Constructor, from attributes map
	 *
	 * @param id an UUID to uniquely identify this Credential
	 * @param purpose the purpose of this Credential (free-form)
	 * @param attrs the attributes map to use
	 * @throws UnknownCredentialAttributeException when required attributes are missing
	 */
	public DSAKeyCredential(final UUID id, final String purpose, final Map<String, Object> attrs) throws UnknownCredentialAttributeException {
		// The superclass checks username first, so a map missing both username and key fails on
		// username.
		super(id, purpose, attrs);
		
		// Check key
		final Object key = attrs.get("key");
		// The key must be a DSAPrivateKey; any other Key, including an RSA one, is rejected. The
		// alternative constructor stores its key without any check.
		if ((key == null) || !(key instanceof DSAPrivateKey)) {
			throw new UnknownCredentialAttributeException("Missing '" + "key" + "' attribute");
		}
		mKey = (DSAPrivateKey) key;
	}
	
	/**
	 * Constructor, alternative
	 *
	 * @param id an UUID to uniquely identify this Credential
	 * @param purpose the purpose of this Credential (free-form)
	 * @param username the username field
	 * @param key the DSA private key
	 */
	public DSAKeyCredential(final UUID id, final String purpose, final String username, final DSAPrivateKey key) {
		super(id, purpose, username);
		mKey = key;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Key getKey() {
		return mKey;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CredentialType getType() {
		return CredentialType.DSA_KEY;
	}
}

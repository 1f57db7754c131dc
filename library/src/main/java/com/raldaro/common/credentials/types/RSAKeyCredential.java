package com.raldaro.common.credentials.types;

import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.util.Map;
import java.util.UUID;

/**
 * A Credential that contains a RSAPrivateKey.
 */
public class RSAKeyCredential extends KeyCredential {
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
	public RSAKeyCredential(final UUID id, final String purpose, final Map<String, Object> attrs) throws UnknownCredentialAttributeException {
		// The superclass checks username first, so a map missing both username and key fails on
		// username.
		super(id, purpose, attrs);
		
		// Check key
		final Object key = attrs.get("key");
		// The key must be an RSAPrivateKey; any other Key, including a DSA one, is rejected. The
		// alternative constructor stores its key without any check.
		if ((key == null) || !(key instanceof RSAPrivateKey)) {
			throw new UnknownCredentialAttributeException("Missing '" + "key" + "' attribute");
		}
		mKey = (RSAPrivateKey) key;
	}

	/**
	 * Constructor, alternative
	 *
	 * @param id an UUID to uniquely identify this Credential
	 * @param purpose the purpose of this Credential (free-form)
	 * @param username the username field
	 * @param key the RSA private key
	 */
	public RSAKeyCredential(final UUID id, final String purpose, final String username, final RSAPrivateKey key) {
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
		return CredentialType.RSA_KEY;
	}
}

package com.raldaro.common.credentials.types;

import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumerates all the possible types of credential.
 */
public enum CredentialType {
	// The string-encoded URIs for known credential types
	LOGIN("com.raldaro.forge.credentials.type.login", new Object[][]{
		{"username", char[].class}
	}),
	LOGIN_PASSWORD("com.raldaro.forge.credentials.type.login_password", new Object[][]{
		{"username", char[].class},
		{"password", char[].class}
	}),
	WINDOWS("com.raldaro.forge.credentials.type.windows", new Object[][]{
		{"username", char[].class},
		{"password", char[].class},
		{"domain", char[].class}
	}),
	RSA_KEY("com.raldaro.forge.credentials.type.rsakey", new Object[][]{
		{"username", char[].class},
		{"key", RSAPrivateKey.class},
	}),
	DSA_KEY("com.raldaro.forge.credentials.type.dsakey", new Object[][]{
		{"username", char[].class},
		{"key", DSAPrivateKey.class},
	});
	
	/** The URI of this CredentialType */
	private final String mValue;
	/** The attributes of this CredentialType */
	private final Map<String, Class> mAttrs;
	
	/**
	 * Constructor 
	 *
	 * @param v the URI to use
	 * @param attrs the associated attributes
	 */
	private CredentialType(final String v, final Object[][] attrs) {
		this.mValue = v;
		
		// Update the attributes
		this.mAttrs = new HashMap<String, Class>(attrs.length);
		for (final Object[] _attr : attrs) {
			this.getAttrTypes().put((String)_attr[0], (Class)_attr[1]);
		}
	}
	
	/**
	 * Get original string.
	 *
	 * @return the url-encoded string that represents this CredentialType
	 */
	public String getValue() {
		return this.mValue;
	}
	
	/**
	 * Gets the attribute types.
	 *
	 * @return the map containing the attribute types
	 */
	public Map<String, Class> getAttrTypes() {
		// Returns the enum's own mutable map, which every caller shares.
		return this.mAttrs;
	}
	
	/**
	 * Returns a CredentialType instance that matches a given value.
	 *
	 * @param text the URI value to search
	 * @return the matching CredentialType instance
	 */
	public static CredentialType fromString(final String text) {
		if (text == null) {
			throw new NullPointerException("CredentialType mValue is null");
		}
		
		// Matching is exact and case-sensitive on the URI. An unknown value throws
		// IllegalArgumentException, and null throws NullPointerException.
		for (final CredentialType _c : CredentialType.values()) {
			if (_c.mValue.equals(text)) {
				return _c;
			}
		}
		
		throw new IllegalArgumentException("Unknown CredentialType: " + text);
	}
}

package com.raldaro.common.credentials.policies;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumerates all the possible types of credential policies
 */
public enum PolicyType {
	// The string-encoded URIs for known policies
	CACHE_POLICY ("com.raldaro.forge.credentials.cache", new Object[][]{
		{"time_to_live_millis", Long.class}
	}),
	USE_COUNT_POLICY ("com.raldaro.forge.credentials.use_count", new Object[][]{
		{"use_count", Long.class}
	}),
	FAILURE_RATE_POLICY ("com.raldaro.forge.credentials.auth_failure_rate", new Object[][]{
		{"max_failure_count", Long.class},
		{"period_millis", Long.class}
	}),
	VALIDITY_WINDOW_POLICY ("com.raldaro.forge.credentials.validity_period", new Object[][]{
		{"valid", Boolean.class},
		{"start_timestamp", Long.class},
		{"end_timestamp", Long.class}
	});
	
	/** The URI of this PolicyType */
	private final String mValue;
	/** The attributes of this PolicyType */
	private final Map<String, Class> mAttrs;
	
	/**
	 * Constructor 
	 *
	 * @param v the URI of the PolicyType
	 * @param attrs the attributes list of the policy
	 */
	private PolicyType(final String v, final Object[][] attrs) {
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
	 * @return the string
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
		// Returns the enum's own map, not a copy, so changes made through it are seen by every
		// user of this constant.
		return this.mAttrs;
	}
	
	/**
	 * Returns a PolicyType instance that matches a given value.
	 *
	 * @param text the URI value to search
	 * @return the matching PolicyType instance
	 */
	public static PolicyType fromString(final String text) {
		if (text == null) {
			throw new NullPointerException("PolicyType mValue is null");
		}
		
		// Matching is exact and case-sensitive on the URI. An unknown value throws
		// IllegalArgumentException, and null throws NullPointerException.
		for (final PolicyType _c : PolicyType.values()) {
			if (_c.mValue.equals(text)) {
				return _c;
			}
		}
		
		throw new IllegalArgumentException("Unknown PolicyType: " + text);
	}
}

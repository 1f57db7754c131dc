package com.raldaro.common.credentials.policies;

import java.util.Map;
import java.util.UUID;

/**
 * Determine whether a cached credential is still fresh (true) or stale (false).
 * 
 * When a Connector asks for the same Credential (same value of credential-id) within the time-to-live period, it should receive the same authentication credential as the last time it asked.
 * Once the time-to-live period expires, the Connector should receive a new authentication credential and it should cache that one for the next time-to-live period.
 */
public class CachePolicy extends AbstractPolicyType {
	// Attributes
	private final long mStartTime;
	private final long mEndTime;
	
	/**
	 * Constructor, from attributes map
	 *
	 * @param id an UUID to uniquely identify this CredentialPolicy
	 * @param isCritical whether the policy is critical or not
	 * @param attrs the attributes map to use
	 * @throws UnknownPolicyAttributeException when required attributes are missing
	 */
	public CachePolicy(final UUID id, final boolean isCritical, final Map<String, Object> attrs) throws UnknownPolicyAttributeException {
		super(id, isCritical);
		
		// Required parameters
		final Object mTimeToLive = attrs.get("time_to_live_millis");
		// The value must be a boxed Long. An Integer such as 5000 is rejected the same way as a
		// missing key.
		if ((mTimeToLive == null) || !(mTimeToLive instanceof Long)) {
			throw new UnknownPolicyAttributeException("Policy type: " + getType().getValue() + " is missing attribute: time_to_live_millis");
		}
		
		// Timestamps
		this.mStartTime = System.currentTimeMillis();
		// mEndTime holds the time-to-live duration in milliseconds, not a timestamp. validate
		// compares it with the time elapsed since construction.
		this.mEndTime = (long)mTimeToLive;
	}
	
	/**
	 * Constructor, alternative
	 *
	 * @param id an UUID to uniquely identify this CredentialPolicy
	 * @param isCritical whether the policy is critical or not
	 * @param timeToLifeMillis the maximum duration of the cached credential
	 */
	public CachePolicy(final UUID id, final boolean isCritical, final long timeToLifeMillis) {
		super(id, isCritical);
		
		// Timestamps
		this.mStartTime = System.currentTimeMillis();
		this.mEndTime = timeToLifeMillis;
	}
	
	/**
	 * A cached credential becomes stale once this policy was instantiated more than time_to_live_millis milliseconds ago.
	 *
	 * @return true while the cached credential is fresh and may be fetched
	 */
	@Override
	public boolean validate() {
		// With a TTL of 5000 and construction at time t, this is true through t+5000 and false
		// from t+5001. The clock starts when the policy object is built.
		return (System.currentTimeMillis() - mStartTime) <= mEndTime;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public PolicyType getType() {
		return PolicyType.CACHE_POLICY;
	}
}

package com.raldaro.common.credentials.policies;

import java.util.Map;
import java.util.UUID;

/**
 * Determine whether the number of uses of this credential has not exceeded the maximum number of uses.
 * 
 * The use count is incremented each time the credential authenticates successfully.
 */
public class UseCountPolicy extends AbstractPolicyType {
	// Attributes
	private final long mMaxCount;
	private long mCurrentCount;
	
	/**
	 * Constructor, from attributes map
	 *
	 * @param id an UUID to uniquely identify this CredentialPolicy
	 * @param isCritical whether the policy is critical or not
	 * @param attrs the attributes map to use
	 * @throws UnknownPolicyAttributeException when required attributes are missing
	 */
	public UseCountPolicy(final UUID id, final boolean isCritical, final Map<String, Object> attrs) throws UnknownPolicyAttributeException {
		super(id, isCritical);
		
		// Check use_count
		final Object mUseCount = attrs.get("use_count");
		if ((mUseCount == null) || !(mUseCount instanceof Long)) {
			throw new UnknownPolicyAttributeException("Policy type: " + getType().getValue() + " is missing attribute: use_count");
		}
		
		// Save
		this.mMaxCount = (long)mUseCount;
	}
	
	/**
	 * Constructor, alternative
	 *
	 * @param id an UUID to uniquely identify this CredentialPolicy
	 * @param isCritical whether the policy is critical or not
	 * @param maxCount the maximum number of uses of the credential
	 */
	public UseCountPolicy(final UUID id, final boolean isCritical, final long maxCount) {
		super(id, isCritical);
		this.mMaxCount = maxCount;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validate() {
		// The comparison is exclusive. With use_count 2, validate passes at counts 0 and 1 and
		// fails after the second successful authentication.
		return mCurrentCount < mMaxCount;
	}
	
	/**
	 * Increments the count of uses after a successful authentication.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void incrementCounters(final boolean didAuthenticate) {
		if (didAuthenticate) {
			// Failed authentications do not count as uses; only successes move toward the limit.
			// Nothing resets the count, so it only grows for the life of this object.
			mCurrentCount++;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public PolicyType getType() {
		return PolicyType.USE_COUNT_POLICY;
	}
}

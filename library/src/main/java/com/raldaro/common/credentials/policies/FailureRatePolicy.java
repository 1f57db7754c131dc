package com.raldaro.common.credentials.policies;

import java.util.Map;
import java.util.UUID;

/**
 * Determine whether the number of authentication failures in a given time period has been greater than mMaxCount. If so, prevent a credential from being returned until a reasonable time has passed.
 * 
 * When no authentication attempts have failed in the time mPeriod, all counters for mMaxCount must be reset to 0.
 */
public class FailureRatePolicy extends AbstractPolicyType {
	// Attributes
	private final long mMaxCount;
	private final long mPeriod;
	private long mCurrentCount;
	private long mFirstFailure;
	
	/**
	 * Constructor, from attributes map
	 *
	 * @param id an UUID to uniquely identify this CredentialPolicy
	 * @param isCritical whether the policy is critical or not
	 * @param attrs the attributes map to use
	 * @throws UnknownPolicyAttributeException when required attributes are missing
	 */
	public FailureRatePolicy(final UUID id, final boolean isCritical, final Map<String, Object> attrs) throws UnknownPolicyAttributeException {
		super(id, isCritical);
		
		// Check max_failure_count
		final Object mMaxCount = attrs.get("max_failure_count");
		// max_failure_count and period_millis must both be boxed Longs, and the first bad
		// attribute found is the one reported.
		if ((mMaxCount == null) || !(mMaxCount instanceof Long)) {
			throw new UnknownPolicyAttributeException("Policy type: " + getType().getValue() + " is missing attribute: max_failure_count");
		}
		this.mMaxCount = (long)mMaxCount;
		
		// Check period
		final Object mPeriod = attrs.get("period_millis");
		if ((mPeriod == null) || !(mPeriod instanceof Long)) {
			throw new UnknownPolicyAttributeException("Policy type: " + getType().getValue() + " is missing attribute: period_millis");
		}
		this.mPeriod = (long)mPeriod;
	}
	
	/**
	 * Constructor, alternative
	 * 
	 * @param id an UUID to uniquely identify this CredentialPolicy
	 * @param isCritical whether the policy is critical or not
	 * @param maxCount the maximum count
	 * @param period the period
	 */
	public FailureRatePolicy(final UUID id, final boolean isCritical, final long maxCount, final long period) {
		super(id, isCritical);
		this.mMaxCount = maxCount;
		this.mPeriod = period;
	}
	
	/**
	 * A credential can be returned if the number of authentication failures since mFirstFailure does not exceed mMaxCount or if the first authentication failure was at least mPeriod ago.
	 * 
	 * returns true only if the credential can be accessed
	 */
	@Override
	public boolean validate() {
		// Up to mMaxCount failures still pass. For example, with max 3 and period 60000, the
		// fourth failure blocks retrieval until 60000 ms after the first failure. With no failures
		// recorded the count is 0, so the first clause passes.
		return (mCurrentCount <= mMaxCount) || ((System.currentTimeMillis() - mFirstFailure) >= mPeriod);
	}
	
	/**
	 * Increments the count of failures when the authentication failed, or resets the counters after a successful authentication once mPeriod has elapsed.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void incrementCounters(final boolean wasAuthenticated) {
		if (wasAuthenticated) {
			// Reset the failure counters once the period has elapsed
			if ((mCurrentCount > 0) && ((System.currentTimeMillis() - mFirstFailure) >= mPeriod)) {
				mCurrentCount = 0;
				mFirstFailure = 0;
			}
		} else {
			// If no authentication errors are active, or the period since the first one has elapsed, we'll mark this as being the first auth error
			if ((++mCurrentCount == 1) || ((System.currentTimeMillis() - mFirstFailure) >= mPeriod)) {
				mCurrentCount = 1;
				mFirstFailure = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public PolicyType getType() {
		return PolicyType.FAILURE_RATE_POLICY;
	}
}

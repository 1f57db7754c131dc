package com.raldaro.common.credentials.policies;

import java.util.Map;
import java.util.UUID;

/**
 * Determine whether the credential can be used in the current time. If valid is false then the credential is not valid between start_timestamp and end_timestamp; if valid is true then it is valid only between start_timestamp and end_timestamp.
 */
public class ValidityWindowPolicy extends AbstractPolicyType {
	// Attributes
	private final boolean mIsValid;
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
	public ValidityWindowPolicy(final UUID id, final boolean isCritical, final Map<String, Object> attrs) throws UnknownPolicyAttributeException {
		super(id, isCritical);
		
		// Check valid
		final Object mValid = attrs.get("valid");
		// All three attributes are required, even though valid only selects how the window is
		// read. valid must be a Boolean, and both timestamps must be boxed Longs in milliseconds
		// since the epoch, as compared with System.currentTimeMillis.
		if ((mValid == null) || !(mValid instanceof Boolean)) {
			throw new UnknownPolicyAttributeException("Policy type: " + getType().getValue() + " is missing attribute: valid");
		}
		
		// Check start_timestamp
		final Object mStartTime = attrs.get("start_timestamp");
		if ((mStartTime == null) || !(mStartTime instanceof Long)) {
			throw new UnknownPolicyAttributeException("Policy type: " + getType().getValue() + " is missing attribute: start_timestamp");
		}
		
		// Check end_timestamp
		final Object mEndTime = attrs.get("end_timestamp");
		if ((mEndTime == null) || !(mEndTime instanceof Long)) {
			throw new UnknownPolicyAttributeException("Policy type: " + getType().getValue() + " is missing attribute: end_timestamp");
		}
		
		// Save
		this.mIsValid = (boolean)mValid;
		this.mStartTime = (long)mStartTime;
		this.mEndTime = (long)mEndTime;
	}
	
	/**
	 * Constructor, alternative
	 *
	 * @param id an UUID to uniquely identify this CredentialPolicy
	 * @param isCritical whether the policy is critical or not
	 * @param valid whether the credential is valid in this time window or is not valid (a hole in validity)
	 * @param startTime the start of the interval
	 * @param endTime the end of the interval
	 */
	public ValidityWindowPolicy(final UUID id, final boolean isCritical, final boolean valid, final long startTime, final long endTime) {
		super(id, isCritical);
		this.mIsValid = valid;
		this.mStartTime = startTime;
		this.mEndTime = endTime;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validate() {
		// Get the current timestamp
		final long currentTime = System.currentTimeMillis();
		
		// Check if we're within the window; a window marked as not valid inverts the result
		final boolean isInWindow = (currentTime >= mStartTime) && (currentTime <= mEndTime);
		// Both ends are inclusive: with start 1000 and end 2000, times 1000 and 2000 are inside.
		// If start is later than end the window is empty, so a valid window never passes and a
		// hole always passes.
		if (mIsValid) {
			return isInWindow;
		}
		return !isInWindow;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public PolicyType getType() {
		return PolicyType.VALIDITY_WINDOW_POLICY;
	}
}

package com.raldaro.common.credentials.policies;

import com.raldaro.common.credentials.CredentialPolicy;

import java.util.UUID;

/**
 * An abstract CredentialPolicy implementation
 */
public abstract class AbstractPolicyType implements CredentialPolicy {
	// Attributes
	private final UUID mId;
	private final boolean mIsCritical;
	
	/**
	 * Constructor.
	 *
	 * @param mId an UUID that uniquely identifies the policy
	 * @param mIsCritical whether the policy is critical
	 */
	public AbstractPolicyType(final UUID mId, final boolean mIsCritical) {
		// Id and criticality are fixed at construction, and subclasses supply getType and
		// validate. Subclass constructors call getType before their own fields are set, so getType
		// must return a constant.
		this.mId = mId;
		this.mIsCritical = mIsCritical;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public UUID getId() {
		return mId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCritical() {
		return mIsCritical;
	}
	
	/**
	 * By default, do nothing. This method is useful for policies that are count-independent.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void incrementCounters(final boolean didAuthenticate) {}
}

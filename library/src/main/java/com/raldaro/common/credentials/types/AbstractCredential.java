package com.raldaro.common.credentials.types;

import com.raldaro.common.credentials.Credential;
import com.raldaro.common.credentials.CredentialPolicy;
import com.raldaro.common.credentials.policies.PolicyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A Base class for creating new forge credentials.
 */
public abstract class AbstractCredential implements Credential {
	// Attributes
	/** Unique Credential id */
	private final UUID mId;
	/** The Credential's purpose. */
	private final String mPurpose;
	/** The List of CredentialPolicy associated the Credential */
	private final List<CredentialPolicy> mPolicies = new ArrayList<CredentialPolicy>(4);
	
	/**
	 * Constructor.
	 *
	 * @param id the id to assign to this Credential
	 * @param purpose the purpose of this Credential
	 */
	public AbstractCredential(final UUID id, final String purpose) {
		this.mId = id;
		this.mPurpose = purpose;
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
	public String getPurpose() {
		return mPurpose;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addPolicy(final CredentialPolicy credentialPolicy) {
		// Duplicates and several policies of the same type are allowed. Insertion order is kept
		// and is the order getPolicies returns.
		this.mPolicies.add(credentialPolicy);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasPolicy(final PolicyType policyType) {
		for (final CredentialPolicy _policy : this.mPolicies) {
			if (_policy.getType() == policyType) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<CredentialPolicy> getPoliciesOfType(final PolicyType policyType) {
		final List<CredentialPolicy> assigned = new ArrayList<CredentialPolicy>(3);
		for (final CredentialPolicy _policy : this.mPolicies) {
			if (_policy.getType() == policyType) {
				assigned.add(_policy);
			}
		}
		// This is a snapshot, so policies added later do not appear in it, unlike the view from
		// getPolicies.
		return Collections.unmodifiableList(assigned);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<CredentialPolicy> getPolicies() {
		// This is a read-only view over the live list, so it reflects later addPolicy calls.
		// Callers must add policies through addPolicy.
		return Collections.unmodifiableList(this.mPolicies);
	}
}

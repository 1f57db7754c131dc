package com.raldaro.common.credentials;

import com.raldaro.common.credentials.policies.PolicyType;

import java.util.UUID;

public interface CredentialPolicy {
	UUID getId();
	
	/**
	 * The type decides which attributes a policy is built from; PolicyType lists their names and
	 * value classes.
	 */
	PolicyType getType();
	
	/**
	 * Returns the value of the policy's IsCritical attribute.
	 * 
	 * Critical policies MUST be always satisfied before retrieving a Credential. Non-critical policies are evaluated immediately after high-criticality policies.
	 *
	 * @return true when the policy is marked as critical
	 */
	boolean isCritical();
	
	/**
	 * Checks if the being-fetched credential is allowed to be retrieved.
	 *
	 * @return true when the credential can be fetched
	 */
	boolean validate();
	
	/**
	 * Performs any internal bookkeeping needed.
	 *
	 * @param didAuthenticate whether the credential was authenticated
	 */
	void incrementCounters(boolean didAuthenticate);
}

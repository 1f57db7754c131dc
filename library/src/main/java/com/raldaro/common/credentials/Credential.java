package com.raldaro.common.credentials;

import com.raldaro.common.credentials.policies.PolicyType;
import com.raldaro.common.credentials.types.CredentialType;

import java.util.List;
import java.util.UUID;

/**
 * A credential carries an id, a free-form purpose, a type and an ordered list of policies. Several
 * policies can share one PolicyType, so a lookup by type can match more than one; hasPolicy and
 * getPoliciesOfType select by type, not by policy id.
 */
public interface Credential {
	/**
	 * Returns an UUID that uniquely identifies this Credential in this Forge instance.
	 * 
	 * @return a UUID
	 */
	UUID getId();
	
	/**
	 * Gets the purpose of this credential (free-form).
	 * 
	 * @return Purpose of the credential
	 */
	String getPurpose();
	
	/**
	 * Obtains the type of this credential.
	 * 
	 * @return CredentialType value
	 */
	CredentialType getType();
	
	/**
	 * Obtains the list of CredentialPolicy associated to this credential.
	 *
	 * @return List of assigned CredentialPolicy instances
	 */
	List<CredentialPolicy> getPolicies();
	
	/**
	 * Adds a new CredentialPolicy to this credential.
	 *
	 * @param credentialPolicy the CredentialPolicy to add
	 */
	void addPolicy(CredentialPolicy credentialPolicy);
	
	/**
	 * Checks if a given PolicyType is assigned to this credential.
	 *
	 * @param policyType the PolicyType instance to check
	 * @return whether the policy is assigned to this credential
	 */
	boolean hasPolicy(PolicyType policyType);
	
	/**
	 * Returns all the CredentialPolicy instances of a given type.
	 *
	 * @param policyType the PolicyType to use
	 * @return the list of CredentialPolicy instances that match the given type
	 */
	List<CredentialPolicy> getPoliciesOfType(PolicyType policyType);
}

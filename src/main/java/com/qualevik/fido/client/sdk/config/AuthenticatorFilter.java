package com.qualevik.fido.client.sdk.config;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * Selects authenticators from the known set by excluding the AAIDs given.
 */
public interface AuthenticatorFilter {
	
	/**
	 * Gets the authenticator list excluding the authenticator list specified by AAIDs.
	 * @param excludedAaids the excluded AAIDs
	 * @return the remaining authenticators excluding the authenticator list specified by AAIDs.
	 */
	public Authenticator[] getAuthenticatorsExcluding(String[] excludedAaids);

}

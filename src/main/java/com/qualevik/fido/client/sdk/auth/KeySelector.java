package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Policy;

import java.util.List;
import java.util.Map;

/**
 * Narrows stored key records until one remains. In AuthenticationFlow, filterCandidateKeys runs
 * first on a background thread. filterByKeyIds follows after user verification, and
 * filterByAccount follows after the user picks an account.
 */
public interface KeySelector {
	
	/**
	 * <p>
	 * Filters the candidate keys down to those stored for the selected account.
	 * </p>
	 * 
	 * @param keys the candidate keys to use in the selection
	 * @param selectedAccount the account the user has selected
	 * @return the KeyRecords stored for the selected account
	 */
	List<KeyRecord> filterByAccount(List<KeyRecord> keys, AccountInfo selectedAccount);

	/**
	 * Filters the specified keys by removing those without one of the given key IDs.
	 * 
	 * @param keys the list of keys to filter
	 * @param keyIds the key ids to keep
	 * @return the keys with those that we don't want removed
	 */
	List<KeyRecord> filterByKeyIds(List<KeyRecord> keys, String[] keyIds);

	/**
	 * Filters the authenticator keys using the specified policy.
	 * 
	 * @param authenticator the authenticator holder reference
	 * @param policy the policy to match against
	 * @param accessToken the initial access token of the user selected in this operation
	 * @return KeyRecords matching the specified policy loaded from the supplied authenticator
	 */
	List<KeyRecord> filterCandidateKeys(SdkAuthenticatorWrapper authenticator, Policy policy, String accessToken);

	/**
	 * 
	 * @param aaid - the AAID of the authenticator
	 * @param policy - the policy relevant to the operation 
	 * @return an array of key ids for the authenticator
	 */
	String[] getAuthenticatorKeyIds(String aaid, Policy policy);

	void setAuthenticators(Map<String, AssertionResult> authenticators);

	/**
	 * Produces the entries shown in the account chooser when more or fewer than one candidate key
	 * remains.
	 */
	AccountInfo[] toAccountInfos(List<KeyRecord> candidateKeys);
	
	void recordAuthenticationKeys(List<AuthenticatorSet> authenticatorSets,
			String accessToken);
	
}

/*
 * Returns the authenticators held in the AuthenticatorStore minus those whose AAID appears in a
 * given list, after checking that the SDK is active.
 */
package com.qualevik.fido.client.sdk.config;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.ArrayList;
import java.util.List;

public class DefaultAuthenticatorFilter implements AuthenticatorFilter {

	@Override
	public Authenticator[] getAuthenticatorsExcluding(String[] excludedAaids) {
		if (!SdkState.getInstance().isActive()) {
			throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
		}
		// A null exclusion list is treated as empty, so all stored authenticators are returned.
		String[] exlAaids = (excludedAaids == null) ? new String[] {} : excludedAaids;
		List<Authenticator> matchedAuthenticators = new ArrayList<Authenticator>();

		// A store with no map yields an empty array here, not null.
		if (AuthenticatorStore.getInstance().getAuthenticators() != null) {
			for (Authenticator auth : AuthenticatorStore.getInstance().getAuthenticators()) {
				if (!isAaidInList(auth, exlAaids)) {
					matchedAuthenticators.add(auth);
				}
			}
		}
		Authenticator[] ret = matchedAuthenticators
				.toArray(new Authenticator[matchedAuthenticators.size()]);
		return ret;
	}

	private boolean isAaidInList(Authenticator auth, String[] aaids) {
		boolean ret = false;
		for (String aaid : aaids) {
			// Linear scan using equals; a null entry in the list never matches.
			if (auth.getAaid().equals(aaid)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
}

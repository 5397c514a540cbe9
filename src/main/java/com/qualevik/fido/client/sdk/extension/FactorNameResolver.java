/*
 * Maps an authenticator AAID to a lowercase factor name such as "finger" or "passcode". resolveKey
 * looks up the AAID in AuthenticatorStore and accepts it only if it is built in. It gets the
 * factor from UIHelper, and toFactorName turns that enum value into a name.
 */
package com.qualevik.fido.client.sdk.extension;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.ui.UIHelper;
import com.qualevik.sdk.authenticator.Authenticator;

public class FactorNameResolver implements KeyResolver {

	@Override
	public String resolveKey(String arg) {
		// Unknown AAIDs and non-built-in AAIDs both throw IllegalArgumentException, so any
		// returned value comes from toFactorName.
		String result = null;
		String aaId = arg;
		AuthenticatorWrapper auth = AuthenticatorStore.getInstance().getRecord(aaId);
		if (auth==null) {
			throw new IllegalArgumentException("Trying to get factor name for authenticator with AAID: " + aaId + ". Authenticator was not found.");
		} else if ( AuthenticatorStore.getInstance().isBuiltIn(aaId) ) {
			result = toFactorName(UIHelper.getFactor(auth.getAuthenticator()));
		} else {
			throw new IllegalArgumentException("Trying to get factor name for authenticator with AAID: " + aaId + ". Authenticator is not an SDK authenticator.");
		}
		return result;
	}
	
	protected String toFactorName(Authenticator.Factor factor) {
		String result = null;
		// A factor without a case here leaves the result null. A null factor throws
		// NullPointerException at the switch.
		switch (factor) {
		case PASSCODE:
			result = "passcode";
			break;
		case FACE:
			result = "face";
			break;
		case EYE:
			result = "eye";
			break;
		case FINGERPRINT:
			result = "finger";
			break;
		case VOICE:
			result = "voice";
			break;
		case PATTERN:
			result = "pattern";
			break;
		case SILENT:
			result = "silent";
			break;
		case OTP:
			result = "otp";
			break;
		case HAND:
			result = "hand";
			break;
		}
		return result;
	}

}

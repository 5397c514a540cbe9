/*
 * Builds a JSON array of AAID and public-key algorithm/encoding entries for a registration
 * session, and returns it in a Bundle for the response extensions. provideBundle checks the
 * session type and the setting first. buildMetadataJson then walks authenticatorSets and
 * authenticatorLists in parallel by index. For each registered authenticator,
 * getPublicKeyAlgAndEncoding decodes the base64url registration assertion as TLV and reads a
 * 16-bit field from its assertion-info tag.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;
import android.util.Base64;

import com.qualevik.fido.client.sdk.authenticator.UafClient.ClientType;
import com.qualevik.fido.client.sdk.authenticator.RegistrationRequestHolder;
import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AuthenticatorExt;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.reg.RegisteredAuthenticator;
import com.qualevik.fido.client.sdk.tlv.TlvDocument;
import com.qualevik.fido.client.sdk.tlv.TlvInput;
import com.qualevik.fido.client.sdk.tlv.TlvParser;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds authenticator metadata JSON to registration responses. It does this only when
 * "com.qualevik.sdk.authenticatorMetadata" parses as true.
 */
public class AuthenticatorMetadataExtension implements ExtensionProvider {

	private ExtensionRegistry settings;

	public AuthenticatorMetadataExtension() {
		settings = SettingsHolder.getSettings();
	}

	@Override
	public Bundle provideBundle(UafSession request) {
		Bundle result = null;
		if (request != null && request instanceof RegistrationRequestHolder) {
			RegistrationRequestHolder requestHolder = (RegistrationRequestHolder)request;
			if (	requestHolder.authenticatorSets != null &&
					Boolean.parseBoolean(settings.getStringOrDefault("com.qualevik.sdk.authenticatorMetadata", "false"))
			) {
				result = new Bundle();
				String json = buildMetadataJson(requestHolder);
				result.putString("com.qualevik.sdk.response.authenticatorMetadata", json);
			}
		}
		// Null is returned for a non-registration session, for a null authenticatorSets, and when
		// the setting is absent or is not "true" (Boolean.parseBoolean ignores case).
		return result;
	}

	private String buildMetadataJson(RegistrationRequestHolder requestHolder) {
		List<AuthenticatorExt> extList = new ArrayList<>();
		// authenticatorLists is read with the same index i, so its entries must line up position
		// by position with authenticatorSets, and it must be at least as long.
		for (int i=0;i<requestHolder.authenticatorSets.size();i++) {
			ClientType type = requestHolder.authenticatorSets.get(i).getManager().getType();
			// Only intent-interface clients and ASMs add entries. If no set matches, the result is
			// the empty JSON array "[]".
			if (type==ClientType.ClientWithIntentInterface || type==ClientType.AsmWithIntentInterface) {
				for ( RegisteredAuthenticator rA : requestHolder.authenticatorLists.get(i).getItems() ) {
					// Each registered authenticator in a matching list adds one entry, keyed by
					// its AAID.
					AuthenticatorExt aExt = new AuthenticatorExt(rA.binding.getAuthenticator().getAuthenticator().getAaid());
					aExt.setPublicKeyAlgAndEncoding(getPublicKeyAlgAndEncoding(rA.assertion));
					extList.add(aExt);
				}
			}
		}
		AuthenticatorExt[] authenticatorArray = extList.toArray(new AuthenticatorExt[extList.size()]);
		return new Gson().toJson(authenticatorArray);
	}

	private short getPublicKeyAlgAndEncoding(AuthenticatorRegistrationAssertion assertion) {
		// URL_SAFE expects base64url text. Malformed input makes Base64.decode throw
		// IllegalArgumentException, before the try block is reached.
		byte[] assertionBytes = Base64.decode(assertion.assertion, Base64.URL_SAFE);
		TlvInput bytes = new TlvInput(assertionBytes);
		TlvParser decoder = new TlvParser();
		TlvDocument object;
		try {
			// A parse failure is logged and rethrown as a plain RuntimeException.
			// ExtensionManager's generic catch then logs it and moves on to the next provider.
			object = decoder.parse(bytes, true);
		} catch (Exception e) {
			Logger.error("Invalid registration assertion.");
			throw new RuntimeException("Invalid registration assertion.", e);
		}
		// When the assertion has no assertion-info tag, assertionInfo is null. Its value array
		// must hold at least seven bytes so that indexes 5 and 6 exist.
		TlvValue assertionInfo = object.getTags().get(TlvTag.TAG_ASSERTION_INFO.value);
		byte[] assertionInfoBytes = assertionInfo.value;
		// little-endian 16-bit value at offset 5
		return (short)(assertionInfoBytes[5]+(assertionInfoBytes[6]*256));
	}
}

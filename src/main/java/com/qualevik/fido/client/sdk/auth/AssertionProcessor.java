/*
 * Matches the signed assertions in a server authentication response to the candidate
 * authenticators that produced them. onAuthenticatorsReady first copies the response header's
 * extensions into the shared settings. It then decodes each assertion from base64url, parses it as
 * TLV and keys it by the AAID tag it carries. Each candidate takes its assertion by its own AAID,
 * and that AAID's client ID is written to a key-value store. The complete AAID map is finally
 * handed to the KeySelector given at construction.
 */
package com.qualevik.fido.client.sdk.auth;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.KeyValueStore;
import com.qualevik.fido.client.sdk.authenticator.MidPreferenceStore;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.tlv.TlvDocument;
import com.qualevik.fido.client.sdk.tlv.TlvInput;
import com.qualevik.fido.client.sdk.tlv.TlvParser;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class receives the authentication response and extracts the assertions
 * delivered for each supported authenticator.
 */
public class AssertionProcessor implements CandidateAuthenticatorCallback<AuthenticatorWrapper> {

    private KeySelector resultCallback;
    private AuthenticationResponse authenticationResponse;

    /**
     * Receives one AAID-to-client-ID entry for each candidate handled in onAuthenticatorsReady.
     */
    private KeyValueStore assertionStore = new MidPreferenceStore();


    AssertionProcessor(@NonNull AuthenticationResponse authenticationResponse, @NonNull KeySelector resultCallback) {
        this.authenticationResponse = authenticationResponse;
        this.resultCallback = resultCallback;
    }

    /**
     * For each assertion, create an AssertionResult object and add it to a map
     * using the AAID as the map key.  When all assertions have been processed, the completed
     * map of AssertionResults is used for further authentication processing.
     */
    @Override
    public void onAuthenticatorsReady(Collection<SignedAssertionHolder<AuthenticatorWrapper>> candidateAuthenticators) throws Exception {

        // The extensions go into process-wide settings obtained statically, not into this object,
        // so they stay set after this method returns.
        SettingsHolder.getSettings().setExtensions(authenticationResponse.header.exts);


        TlvDocument document;
        TlvParser tlvParser = new TlvParser();

        Map<String, AssertionResult> assertions = new HashMap<String, AssertionResult>();

        int assertionIndex = 0;
        for(AuthenticatorSignAssertion assertion : authenticationResponse.assertions) {

            Logger.debug("Parse sign assertion index (" + assertionIndex + "): " + assertion.assertion);

            // Each assertion string is base64url text and is decoded to raw bytes before TLV
            // parsing.
            document = tlvParser.parse(new TlvInput(UafMessageUtils.decodeBase64URL(assertion.assertion)), false);

            TlvValue aaid = (TlvValue) document.getTags().get(TlvTag.TAG_AAID.value);

            // The raw AAID tag bytes become the map key. If two assertions carry the same AAID,
            // the later one replaces the earlier one in the map.
            String aaidValue = new String(aaid.value);

            assertions.put(aaidValue, new AssertionResult(assertion, document.getTags()));

            assertionIndex++;
        }

        // Relies on every candidate's AAID appearing among the parsed assertions. The matching
        // result's assertion is stored back on the holder.
        for(SignedAssertionHolder signedAssertionHolder : candidateAuthenticators) {
            signedAssertionHolder.assertion = assertions.get(signedAssertionHolder.binding.getAuthenticator().getAuthenticator().getAaid()).getAssertion();

            Logger.debug("Bind client authenticator on auth: " + signedAssertionHolder.binding.getAuthenticator().getAuthenticator().getAaid() + " to manager: " + signedAssertionHolder.binding.getClient().getId());

            assertionStore.putValue(signedAssertionHolder.binding.getAuthenticator().getAuthenticator().getAaid(), signedAssertionHolder.binding.getClient().getId());
        }

        // Called only after all candidates are bound, and with every parsed assertion, including
        // any that no candidate claimed.
        resultCallback.setAuthenticators(assertions);
    }
}

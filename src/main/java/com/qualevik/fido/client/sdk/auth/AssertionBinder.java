/*
 * Turns one ASM authenticate response into a sign assertion for each signed-assertion holder and
 * reports the account used. For each holder, it copies the response's assertion, scheme and
 * extensions into a new sign assertion and parses the base64url-decoded assertion as TLV. It
 * passes the parsed tags, keyed by the AAID tag, to the key selector, then stores the holder's
 * client id against its authenticator's AAID. Every holder gets the same assertion data, because
 * the response is fixed when the binder is built.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.KeyValueStore;
import com.qualevik.fido.client.sdk.authenticator.MidPreferenceStore;
import com.qualevik.fido.client.sdk.tlv.TlvDocument;
import com.qualevik.fido.client.sdk.tlv.TlvInput;
import com.qualevik.fido.client.sdk.tlv.TlvParser;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AuthenticateAsmResponse;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * ASM response record helper.
 */
public class AssertionBinder implements CandidateAuthenticatorCallback<AuthenticatorWrapper> {

    /**
     * The assertion from the authenticator.
     */
    private AuthenticateAsmResponse response;
    
    /**
     * The binding store for the records.
     */
    private KeyValueStore bindings = new MidPreferenceStore();
    
    private KeySelector manager;

    /**
     * @param response The authenticator assertion to build the records for.
     * @param manager The account manager informed of the authenticators used
     */
    AssertionBinder(final AuthenticateAsmResponse response, KeySelector manager) {
        this.response = response;
        this.manager = manager;
    }

    @Override
    public void onAuthenticatorsReady(Collection<SignedAssertionHolder<AuthenticatorWrapper>> assertions) throws Exception {
        //  For all authenticators
        for (final SignedAssertionHolder<AuthenticatorWrapper> holder : assertions) {
            final AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion();
            assertion.assertion = response.responseData.assertion;
            assertion.assertionScheme = response.responseData.assertionScheme;
            assertion.exts = response.exts;
            // The holder carries this assertion onward, and the authentication response is later
            // built from the assertions held by each holder.
            holder.assertion = assertion;

            TlvParser parser = new TlvParser();

            // A fresh map for each holder means each setAuthenticators call sees exactly one AAID
            // entry.
            Map<String, AssertionResult> assertionResults = new HashMap<String, AssertionResult>();
            
            Logger.debug("Parse sign assertion: " + assertion.assertion);
            TlvDocument document = parser.parse(new TlvInput(UafMessageUtils.decodeBase64URL((assertion.assertion))), false);
            // The AAID tag's raw bytes become the key through String(byte[]), so they are decoded
            // with the platform default charset.
            assertionResults.put(new String(((TlvValue)document.getTags().get(TlvTag.TAG_AAID.value)).value),
                                 new AssertionResult(assertion, document.getTags()));

            // If the selector rejects the account (an AuthAccountManager throws when the username
            // is not among its selected accounts), the exception leaves this method and this
            // holder's binding is not stored.
            manager.setAuthenticators(assertionResults);
            
            Logger.debug("Bind ASM authenticator on auth: " + holder.binding.getAuthenticator().getAuthenticator().getAaid() +
                         " to manager: " + holder.binding.getClient().getId());
            //  Bind the authenticator to its client
            bindings.putValue(holder.binding.getAuthenticator().getAuthenticator().getAaid(), holder.binding.getClient().getId());
        }
    }
}

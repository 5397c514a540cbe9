package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;

import java.util.Map;

/**
 * Authentication assertion result.
 */
public class AssertionResult {

    private AuthenticatorSignAssertion assertion;

    /**
     * Stored as the reference passed in; no null check is made.
     */
    private Map<Integer, TlvValue> keyResults;

    /**
     * Package-private, so only this package creates instances; neither argument is checked for
     * null.
     */
    AssertionResult(AuthenticatorSignAssertion assertion, Map<Integer, TlvValue> keyResults) {
        this.assertion = assertion;
        this.keyResults = keyResults;
    }

    /**
     * Retrieves the authenticator sign assertion.
     *
     * @return Authenticator sign assertion.
     */
    public AuthenticatorSignAssertion getAssertion() {
        return assertion;
    }

    /**
     * Retrieves the key results.
     *
     * @return Key results.
     */
    public Map<Integer, TlvValue> getKeyResults() {
        return keyResults;
    }
}

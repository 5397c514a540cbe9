package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.keys.KeyResult;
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
    private Map<Integer, KeyResult> keyResults;

    /**
     * Package-private, so only this package creates instances; neither argument is checked for
     * null.
     */
    AssertionResult(AuthenticatorSignAssertion assertion, Map<Integer, KeyResult> keyResults) {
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
    public Map<Integer, KeyResult> getKeyResults() {
        return keyResults;
    }
}

/*
 * Accepts an authenticator whose assertion scheme exactly equals one of the requested schemes, or
 * any authenticator when the request names none; it keeps no state.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class AssertionSchemeMatcher implements AuthenticatorMatcher {

    public AssertionSchemeMatcher() {
    }

    @Override
    public boolean matches(Authenticator options, MatchCriteria request, Bundle bundle) {
        // Null means unconstrained; an empty array falls through the loop and rejects.
        if (request.assertionSchemes == null) {
            return true;
        }

        for (String assertionScheme : request.assertionSchemes) {
            // The comparison is case-sensitive, unlike the AAID check.
            if (options.getAssertionScheme().equals(assertionScheme)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void initialize(Bundle parameters) {
        // no-op
    }
}

/*
 * Passes an authenticator whose single authentication algorithm equals one of the requested
 * algorithm values, or any authenticator when the request lists none; the check is a plain integer
 * equality scan.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class AuthenticationAlgorithmMatcher implements AuthenticatorMatcher {

    public AuthenticationAlgorithmMatcher() {
    }

    @Override
    public boolean matches(Authenticator options, MatchCriteria request, Bundle bundle) {
        // Null means no algorithm constraint, while an empty array rejects every authenticator.
        if (request.authenticationAlgorithms == null) {
            return true;
        }

        for (int authenticationAlgorithm : request.authenticationAlgorithms) {
            if (options.getAuthenticationAlgorithm() == authenticationAlgorithm) {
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

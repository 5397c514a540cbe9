/*
 * Passes an authenticator when the request lists no AAIDs, or when its AAID equals one listed
 * entry ignoring case; initialization uses no settings.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class AaidMatcher implements AuthenticatorMatcher {

    public AaidMatcher() {
    }

    @Override
    public boolean matches(Authenticator options, MatchCriteria request, Bundle bundle) {
        // A null list means no AAID constraint; an empty list, by contrast, matches nothing.
        if (request.aaid == null) {
            return true;
        }

        for (String aaid : request.aaid) {
            if (options.getAaid().equalsIgnoreCase(aaid)) {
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

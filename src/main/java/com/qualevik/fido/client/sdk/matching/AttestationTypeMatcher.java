/*
 * Passes an authenticator that supports at least one requested attestation type, comparing every
 * requested value with every type the authenticator reports, or any authenticator when the request
 * gives no list.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class AttestationTypeMatcher implements AuthenticatorMatcher {

    public AttestationTypeMatcher() {
    }

    @Override
    public boolean matches(Authenticator options, MatchCriteria request, Bundle bundle) {
        if (request.attestationTypes == null) {
            return true;
        }

        // Returns on the first common value; each short from the authenticator is widened to int
        // for the comparison, and an empty list on either side yields false.
        for (int attestationType : request.attestationTypes) {
            for (short attestationTypeFromOptions : options.getAttestationTypes()) {
                if (attestationTypeFromOptions == attestationType) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void initialize(Bundle parameters) {
        // no-op
    }
}

/*
 * Restricts authenticators to the policy's requested key IDs, checked against KeyRecord entries
 * loaded once in initialize. matches reads those entries, so initialize must run before any
 * matches call.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.keys.KeyDao;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

/**
 * Matches when no key IDs are requested, or when a loaded record of the authenticator's AAID
 * holds one of the requested key IDs.
 */
public class KeyIdMatchRule implements AuthenticatorMatcher {

    private KeyRecord[] registrations;
    private KeyDao registrationStore;

    @Override
    public void initialize (Bundle attributes) {
        String appId = null;
        if (attributes != null) {
            appId = attributes.getString("appId", null);
        }
        // A null bundle and a bundle without appId both end here, so initialize has no default
        // app.
        if (appId == null) {
            throw new RuntimeException("appId parameter not supplied.");
        }
        // Load all registrations for the given appId.
        registrations = SdkState.getInstance().getSettings().findByAaid(appId);
    }

    @Override
    public boolean matches (Authenticator authenticator, MatchCriteria criteria, Bundle attributes) {
        if (criteria.keyIDs == null ) {
            return true;
        }

        // The flag comes from the per-call bundle, not the initialize bundle. PolicyMatcher sets
        // it only for the UnregisteredEmbedded filter.
        boolean alwaysAllowNativeAuthenticator = false;
        if (attributes != null) {
            alwaysAllowNativeAuthenticator = attributes.getBoolean (
                    "AllowUnregisteredNativeAuthenticators", false);
        }
        // With the flag set, an authenticator whose AAID is not built-in passes without any key ID
        // check.
        if (alwaysAllowNativeAuthenticator &&
                !AuthenticatorStore.getInstance().isBuiltIn(authenticator.getAaid())) {
            return true;
        }

        // Look-up key ids under the given AAID.
        for ( String keyId : criteria.keyIDs ) {
            // Succeeds on the first record whose AAID and key ID both equal a requested pair. An
            // empty keyIDs array never enters this loop, so the match fails.
            for ( KeyRecord candidate : registrations) {
                if ( candidate.getAaid().equals(authenticator.getAaid()) &&
                        candidate.getKeyId().equals(keyId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setRegistrationStore (KeyDao registrationStore) {
        this.registrationStore = registrationStore;
    }
}

/*
 * Chooses the authentication handler from the SDK-wide authenticator choice UI setting: Standard
 * yields a plain AuthenticationHandler, PagedMultipleChoice yields PagedChoiceAuthenticator when
 * some accepted criterion names both an AAID and key IDs, and anything else falls back to
 * AuthenticatorChoiceSession.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class AuthenticatorChoiceFactory {
    public static CancellableAuthenticationOperation create(AuthenticationRequest authRequest) {
        final CancellableAuthenticationOperation handler;

        if (SdkState.getInstance().getAuthenticatorChoiceUi() == IFidoSdk.AuthenticatorChoiceUI.Standard) {
            handler = new AuthenticationHandler();
        } else if (SdkState.getInstance().getAuthenticatorChoiceUi() == IFidoSdk.AuthenticatorChoiceUI.PagedMultipleChoice && hasAaidAndKeyIds(authRequest)) {
            handler = new PagedChoiceAuthenticator();
        } else {
            handler = new AuthenticatorChoiceSession();
        }

        return handler;
    }


    /**
     * Stops at the first accepted criterion with both aaid and keyIDs set and gives false if none
     * exists; the && above means it runs only under the paged setting.
     */
    private static boolean hasAaidAndKeyIds(AuthenticationRequest authRequest) {

        boolean result = false;

        for (MatchCriteria[] matchCriteria : authRequest.policy.accepted) {

            for (MatchCriteria criteria : matchCriteria) {

                if (criteria.aaid != null && criteria.keyIDs != null) {
                    result = true;
                    break;
                }
            }

            if (result) {
                break;
            }
        }

        return result;
    }
}

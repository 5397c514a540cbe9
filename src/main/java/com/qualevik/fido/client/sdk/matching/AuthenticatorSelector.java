/*
 * Contract for choosing authenticators by policy and turning them into registration records; the
 * operations in this package get it from the SDK session.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;

public interface AuthenticatorSelector {

    PolicyMatches selectAuthenticators(Authenticator[] authenticators, Policy policy, String facetId,
            IFidoSdk.AuthenticatorFilter filter, Bundle context) throws UafProcessingException;

    PolicyMatches filterResponse(PolicyMatches initial, UafProtocolMessageBase response);
    AuthenticatorReg[] toRegistrations(Authenticator[] filtered);
    /**
     * Converts groups of authenticators into registration records for a user and facet ID;
     * isRegistered2 reads the registered flag from the result.
     */
    AuthenticatorReg[][] matchSets(Authenticator[][] sets, String userName, String facetId);
}

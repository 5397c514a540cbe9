package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.AuthenticatorReg;

/**
 * Receives the authenticators that match a policy and whether the user is registered on them.
 */
public interface IUafCheckForRegistrationsCallback {

    void onUafCheckForRegistrationsComplete(AuthenticatorReg[] registrations);

    void onUafCheckForRegistrationsFailed(int errorCode, String message);
}

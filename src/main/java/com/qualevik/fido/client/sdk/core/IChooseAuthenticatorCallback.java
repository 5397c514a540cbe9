package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * Answers IChooseAuthenticator: the chosen authenticator set (null when the user cancelled), or a
 * failure.
 */
public interface IChooseAuthenticatorCallback {

    void onChooseAuthenticatorComplete(Authenticator[] authenticatorSet);

    void onChooseAuthenticatorComplete(Authenticator[][] authenticatorSets);

    void onChooseAuthenticatorFailed(String message);
}

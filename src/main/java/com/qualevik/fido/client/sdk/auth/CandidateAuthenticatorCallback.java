/*
 * Callback handed signed-assertion holders of one wrapper type; its method may throw.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;

import java.util.Collection;

public interface CandidateAuthenticatorCallback<T extends AuthenticatorWrapper> {

    void onAuthenticatorsReady(Collection<SignedAssertionHolder<T>> authenticators) throws Exception;

}

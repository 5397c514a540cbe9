/*
 * Pairs an authenticator binding with the signed assertion produced for it, so signing and
 * response building can share one object.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorBinding;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;

public class SignedAssertionHolder<T extends AuthenticatorWrapper> extends AuthenticatorBinding<T> {

    public AuthenticatorSignAssertion assertion;

}

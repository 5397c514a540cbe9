package com.qualevik.fido.client.sdk.authenticator;

/**
 * Holds an authenticator - client pair.
 */
public class AuthenticatorBinding<T extends AuthenticatorWrapper> {

    /**
     * Public and never set here, so it may be null.
     */
    public ClientAuthenticatorBinding<T> binding;
}

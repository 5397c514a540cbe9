/*
 * Holds the model Authenticator for a binding; subclasses pair it with further authenticator
 * objects.
 */
package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * A base abstraction of a wrapped authenticator reference.
 */
public class AuthenticatorWrapper {

    Authenticator authenticator;

    public AuthenticatorWrapper(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }
}

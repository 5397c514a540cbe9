/*
 * Pairs one authenticator wrapper with the UafClient that owns it. The authenticator is fixed at
 * construction, while the client can later be replaced through setClient.
 */
package com.qualevik.fido.client.sdk.authenticator;

/**
 * An authenticator client binding that contains an authenticator (
 * {@link AuthenticatorWrapper}).
 */
public class ClientAuthenticatorBinding<T extends AuthenticatorWrapper> {

    private T authenticator;
    private UafClient client;

    public ClientAuthenticatorBinding(UafClient client, T authenticator) {
        this.client = client;
        this.authenticator = authenticator;
    }

    public T getAuthenticator() {
        return authenticator;
    }

    public UafClient getClient() {
        return client;
    }

    public void setClient(UafClient client) {
        this.client = client;
    }
}

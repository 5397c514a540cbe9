/*
 * Keeps the UafClient passed to onResponse so subclasses can read it through getClient. onResponse
 * must run before any subclass method that calls getClient.
 */
package com.qualevik.fido.client.sdk.dereg;

import com.qualevik.fido.client.sdk.auth.AuthenticationResponseHandler;
import com.qualevik.fido.client.sdk.authenticator.DeregistrationOperation;
import com.qualevik.fido.client.sdk.authenticator.UafClient;

public abstract class DeregisterBase implements AuthenticationResponseHandler, DeregistrationOperation {

    UafClient client;

    public UafClient getClient() { return client; }

    @Override
    public void onResponse(UafClient client) {
        this.client = client;
    }
}

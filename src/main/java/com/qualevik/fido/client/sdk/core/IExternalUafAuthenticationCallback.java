package com.qualevik.fido.client.sdk.core;

/**
 * Receives the result of an authentication: the UAF authentication response, or the error.
 */
public interface IExternalUafAuthenticationCallback {

    void onUafAuthenticationComplete(String response);

    void onUafAuthenticationFailed(Error error);
}

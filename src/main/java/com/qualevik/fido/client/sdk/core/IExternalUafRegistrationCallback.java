package com.qualevik.fido.client.sdk.core;

/**
 * Receives the result of a registration: the UAF registration response, or the error.
 */
public interface IExternalUafRegistrationCallback {

    void onUafRegistrationComplete(String response);

    void onUafRegistrationFailed(Error error);
}

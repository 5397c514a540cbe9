package com.qualevik.fido.client.sdk.core;

/**
 * Receives the result of initialising the SDK.
 */
public interface IUafInitialiseCallback {

    void onUafInitialiseComplete();

    void onUafInitialiseFailed(int errorCode, String message);
}

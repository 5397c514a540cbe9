package com.qualevik.fido.client.sdk.core;

/**
 * Receives the result of a deregistration or reset.
 */
public interface IUafDeregistrationCallback {

    void onUafDeregistrationComplete();

    void onUafDeregistrationFailed(int errorCode, String message);
}

package com.qualevik.fido.client.sdk.core;

/**
 * Receives whether a policy can be met by this device's authenticators.
 */
public interface IUafCheckPolicyCallback {

    void onUafCheckPolicyComplete();

    void onUafCheckPolicyFailed(int errorCode, String message);
}

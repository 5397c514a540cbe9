package com.qualevik.sdk.device;

/**
 * Receives the outcome of an IXAFactor authentication.
 */
public interface IXAAuthenticationHandler {

    /** The challenge, signed with the factor's key. */
    void onAuthenticationComplete(byte[] signedData);

    /** The authentication ended with this code (see IXAErrorCodes). */
    void onAuthenticationFailed(int reason);

    /** An attempt failed; the authentication goes on. */
    void onAuthenticationAttempt(int attempt);

    /** Guidance from the sensor while the authentication goes on. */
    default void onAuthenticationInfo(int infoCode, CharSequence message) {
    }
}

package com.qualevik.sdk.device.authenticator;

/**
 * Receives the events of a biometric authentication.
 */
public interface AuthenticationListener {

    /** The authentication ended with an error (the platform's error code). */
    void onAuthenticationError(int errorCode, CharSequence message);

    /** A biometric was not recognised; the number is the count of failed attempts so far. */
    void onAuthenticationFailed(int attempt);

    /** Guidance from the sensor. */
    void onAuthenticationInfo(int infoCode, CharSequence message);

    void onAuthenticationSucceeded();
}

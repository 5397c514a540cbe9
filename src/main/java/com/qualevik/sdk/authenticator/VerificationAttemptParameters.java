package com.qualevik.sdk.authenticator;

/**
 * Marks the captures (fragments and controllers) that count verification attempts.
 */
public interface VerificationAttemptParameters {
}

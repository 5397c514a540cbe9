package com.qualevik.sdk.authenticator.controller;

import java.security.Signature;

/**
 * Client capture controller that also exposes a Signature and reports fingerprint verification
 * failures through its own error path.
 */
public interface BiometricApiCaptureControllerProtocol extends ClientCaptureControllerProtocol {

    void completeCaptureWithFingerVerificationError(AuthenticatorError error);

    AuthenticatorError getCaptureFailedError();

    Signature getSignature();

    /**
     * Used internally to return an authenticator error so the fingerprint controller can be
     * instantiated.
     */
    AuthenticatorError initialize();

    /**
     * Notifies that the fragment has failed to verify so retries remaining can be returned to the caller.
     */
    void notifyFingerVerificationAttemptFailed(OnAttemptFailedListener listener);

    void setLegacyMode(boolean legacyMode);

    void stopCapture();
}

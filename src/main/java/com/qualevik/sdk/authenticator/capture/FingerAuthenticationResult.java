package com.qualevik.sdk.authenticator.capture;

/**
 * Outcome of a fingerprint capture: 0 for success, else the failure code.
 */
public class FingerAuthenticationResult {

    private final int status;

    public FingerAuthenticationResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}

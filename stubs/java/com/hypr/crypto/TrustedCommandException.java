/*
 * Device stand-in: the external TEE library (not served). This device has no TEE: Trust.install reports
 * an install error, so the SDK uses its other security methods. Only the members the SDK calls.
 */
package com.hypr.crypto;

public class TrustedCommandException extends Exception {

    public TrustedCommandException(String message) {
        super(message);
    }
}

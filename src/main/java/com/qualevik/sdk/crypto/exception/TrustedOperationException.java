/*
 * Checked exception with a message; no constructor takes a cause.
 */
package com.qualevik.sdk.crypto.exception;

public class TrustedOperationException extends Exception {

    public TrustedOperationException(String message) {
        super(message);
    }
}

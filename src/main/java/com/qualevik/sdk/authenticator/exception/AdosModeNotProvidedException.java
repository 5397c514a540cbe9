/*
 * A checked exception that carries only a message.
 */
package com.qualevik.sdk.authenticator.exception;

public class AdosModeNotProvidedException extends Exception {

    public AdosModeNotProvidedException(String message) {
        super(message);
    }
}

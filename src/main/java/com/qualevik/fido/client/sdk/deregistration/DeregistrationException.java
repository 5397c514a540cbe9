package com.qualevik.fido.client.sdk.deregistration;

/**
 * Thrown when no registration exists for the keys a request is to be built for.
 */
public class DeregistrationException extends Exception {

    public DeregistrationException(String message) {
        super(message);
    }
}

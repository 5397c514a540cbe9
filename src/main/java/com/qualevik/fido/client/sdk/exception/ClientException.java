package com.qualevik.fido.client.sdk.exception;

/**
 * Thrown when a client side request cannot be built, e.g. no registration matches it.
 */
public class ClientException extends Exception {

    public ClientException(String message) {
        super(message);
    }
}

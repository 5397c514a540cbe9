package com.qualevik.fido.client.sdk.exception;

/**
 * Thrown when no data encryption key (DEK) was supplied, so PII data cannot be encrypted.
 */
public class NoDekException extends Exception {

    public NoDekException(String message) {
        super(message);
    }
}

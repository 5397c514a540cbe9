package com.qualevik.fido.client.sdk.exception;

import com.qualevik.fido.client.sdk.core.Error;

/**
 * Thrown while a UAF message or operation is processed. It carries the SDK error that the
 * operation reports to its caller. Unchecked: the synchronous SDK calls throw it undeclared.
 */
public class UafProcessingException extends RuntimeException {

    private final Error error;

    public UafProcessingException(Error error) {
        super(error != null ? error.toString() : null);
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}

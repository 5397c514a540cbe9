/*
 * Checked exception that carries a message only, with no cause.
 */
package com.qualevik.sdk.crypto.exception;

public class SecurityFactoryException extends Exception {

    public SecurityFactoryException(String message) {
        super(message);
    }
}

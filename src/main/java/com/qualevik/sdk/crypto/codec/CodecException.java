/*
 * Checked exception thrown by the codecs when encoding or decoding fails, with an optional message
 * and cause.
 */
package com.qualevik.sdk.crypto.codec;

public class CodecException extends Exception {

    public CodecException() {

    }

    public CodecException(String message) {
        super(message);
    }

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}

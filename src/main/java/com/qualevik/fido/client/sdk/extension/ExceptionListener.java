package com.qualevik.fido.client.sdk.extension;

/**
 * Listens for an error to occur.
 */
public interface ExceptionListener {

    /**
     * An error has occurred.
     *
     * @param e the exception to inform the SDK of.
     */
    void onError(Exception e);
}

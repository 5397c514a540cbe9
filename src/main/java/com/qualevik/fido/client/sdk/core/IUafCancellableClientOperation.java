package com.qualevik.fido.client.sdk.core;

/**
 * A running operation whose authentication UI can be cancelled.
 */
public interface IUafCancellableClientOperation extends IUafClientOperation {

    void cancelAuthenticationUI();
}

package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.Transaction;

/**
 * Answers IDisplayTransaction: the transaction the user confirmed (null when the user
 * cancelled), or a failure.
 */
public interface IDisplayTransactionCallback {

    void onDisplayTransactionComplete(Transaction transaction);

    void onDisplayTransactionFailed(String message);
}

package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.Transaction;

/**
 * Shows a transaction to the user for confirmation.
 */
public interface IDisplayTransaction {

    void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback);
}

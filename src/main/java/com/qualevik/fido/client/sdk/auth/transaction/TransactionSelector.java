package com.qualevik.fido.client.sdk.auth.transaction;

import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Transaction;

/**
 * 
 * Interface for selecting a transaction content.
 *
 */
public interface TransactionSelector {

    /**
     * Select a transaction from the list provided in the authentication request.
     */
    Transaction selectTransaction(AuthenticationRequest request) throws UafProcessingException;

}

package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;

/**
 * UAF client operations.
 */
public interface ClientOperation extends IUafCancellableClientOperation {
    
    /**
     * Receives an operation error.
     */
    interface ErrorCallback {
        
        /**
         * startOperation takes only this callback, so it has no success path; only errors come
         * back through it.
         */
        void onError(Error error);
    }
    
    /**
     * Starts an operation.
     * 
     * @param operation
     *            The operation.
     * @param requestMessage
     *            The request message.
     * @param callback
     *            The callback.
     */
    void startOperation(int operation, String requestMessage, ErrorCallback callback);
}

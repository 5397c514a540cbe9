package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.core.Error;

/**
 * UAF client deregistration operations.
 */
public interface DeregistrationOperation extends ClientOperation {
    
    /**
     * Receives the outcome of a deregistration.
     */
    interface DeregistrationCallback {
        
        /**
         * No key ID is passed back, so a caller with several deregistrations pending must track
         * them itself.
         */
        void onDeregistered();
        
        void onError(Error error);
    }
    
    /**
     * Initiates deregistration for the specified request.
     * 
     * @param params
     *            The params.
     * @param callback
     *            The deregistration callback.
     */
    void startDeregistration(DeregistrationParams params, DeregistrationCallback callback);

}

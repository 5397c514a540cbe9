package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.uaf.BaseUafActivity;

/**
 * UAF client discovery operations.
 */
public interface DiscoveryOperation {
    
    /**
     * Called when discovery ends; message and t are only set on failure.
     */
    interface DiscoveryCallback {
        
        /**
         * ClientDiscovery also calls this on normal completion, passing null for both message and
         * t.
         */
        void onFailure(int priority, String message, Throwable t);
    }
    
    /**
     * ClientDiscovery ignores the Error argument; only null data marks a client that gave no
     * answer.
     */
    void onDiscoveryResult(String discoveryData, Error error);

    void start(BaseUafActivity uafContext, DiscoveryCallback callback);
    
    int getPriority();
}

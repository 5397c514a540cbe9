package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.model.DeregistrationRequest;

/**
 * Holds parameters for a deregistration request.
 */
public class DeregistrationParams {
    
    /**
     * The deregistration request.
     */
    public DeregistrationRequest request;
    
    /**
     * The key ID.
     */
    public String keyId;
}

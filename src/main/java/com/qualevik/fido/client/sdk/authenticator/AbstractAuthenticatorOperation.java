/*
 * Shared base for registration, authentication and deregistration operations. It holds the
 * authenticator set being processed and finds bindings in that set by AAID. getManager and
 * getAaids read through the stored set, so setAuthenticatorSet must be called before them.
 * startOperation and cancelAuthenticationUI do nothing here.
 */
package com.qualevik.fido.client.sdk.authenticator;

import androidx.annotation.Nullable;

import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;

public abstract class AbstractAuthenticatorOperation implements ClientOperation {

    private AuthenticatorSet authenticatorSet;

    @Nullable
    protected ClientAuthenticatorBinding findAuthenticator(AuthenticatorSet authenticatorSet, String aaid) throws UafProcessingException {
        ClientAuthenticatorBinding authenticatorToMatch = null;
        for (ClientAuthenticatorBinding authenticator : authenticatorSet.getManager().getAuthenticators()) {
            if (aaid.equals(authenticator.getAuthenticator().getAuthenticator().getAaid())) {
                authenticatorToMatch = authenticator;
                break;
            }
        }
        if (authenticatorToMatch == null) {
            String message =
                    "AAID: " + aaid + " is not managed by authenticator manager with ID: " + this.authenticatorSet.getManager().getId();
            Logger.error(message);
            throw new RuntimeException(message);
        }
        return authenticatorToMatch;
    }

    protected void setAuthenticatorSet(AuthenticatorSet authenticatorSet) throws UafProcessingException {
        this.authenticatorSet = authenticatorSet;
    }

    protected AuthenticatorSet getAuthenticatorSet() {
        return authenticatorSet;
    }

    /**
     * For the operation, this is the authenticator manager.
     */
    protected UafClient getManager() {
        return authenticatorSet.getManager();
    }

    protected String[] getAaids() { return authenticatorSet.getAaids(); }

    @Override
    public void startOperation(int operationId, String parameters, ErrorCallback errorCallback) {}

    @Override
    public void cancelAuthenticationUI() {
        // By default, return - to be overridden by child classes if needed
    }
}

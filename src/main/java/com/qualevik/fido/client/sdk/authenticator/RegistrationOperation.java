package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.reg.RegisteredAuthenticator;
import com.qualevik.fido.client.sdk.ui.RegistrationPagedUIAuthenticator;

/**
 * UAF client registration operations.
 */
public interface RegistrationOperation extends ClientOperation {
    
    /**
     * Receives the progress and outcome of a registration.
     */
    interface RegistrationCallback {
        
        /**
         * There is no onDone or onAttemptFailed here, unlike AuthenticationUiCallback.
         */
        void onError(Error error);
        
        void onPagedAuthenticatorReady(int requestIndex, RegistrationPagedUIAuthenticator authenticator);
        
        /**
         * Results are RegisteredAuthenticator entries rather than the SignedAssertionHolder used
         * in authentication.
         */
        void onAuthenticatorsReady(int requestIndex, AuthenticatorList<RegisteredAuthenticator> authenticatorList);
    }

    /**
     * Initiates registration for the specified authenticators.
     * 
     * @param authenticatorSet
     *            The authenticators.
     * @param regRequest
     *            The registration request.
     * @param callback
     *            The registration callback.
     */
    void startRegistration(AuthenticatorSet authenticatorSet, RegistrationRequestHolder regRequest, RegistrationCallback callback);

}

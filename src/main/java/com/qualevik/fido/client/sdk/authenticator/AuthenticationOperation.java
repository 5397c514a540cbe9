package com.qualevik.fido.client.sdk.authenticator;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.auth.SignedAssertionHolder;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.AuthenticationPagedUIAuthenticator;

/**
 * UAF client authentication operations.
 */
public interface AuthenticationOperation extends ClientOperation {
    
    /**
     * Receives the progress and outcome of an authentication.
     */
    interface AuthenticationUiCallback {
        
        /**
         * Results come as SignedAssertionHolder lists tagged with a requestIndex.
         */
        void onAuthenticatorsReady(int requestIndex, AuthenticatorList<SignedAssertionHolder> authenticatorList);
        
        void onPagedAuthenticatorReady(int requestIndex, AuthenticationPagedUIAuthenticator authenticator);
        
        void onError(Error error);
        
        /**
         * Takes the same arguments as IAuthenticationListener.onAuthenticationAttemptFailed.
         */
        void onAttemptFailed(Authenticator authenticator, Bundle extras);
                
        /**
         * Unlike RegistrationCallback, this callback has a separate end-of-operation signal.
         */
        void onDone();
        
    }
    
    /**
     * Initiates authentication for the specified authenticators.
     * 
     * @param authenticatorSet
     *            The authenticators.
     * @param requestParams
     *            The params.
     * @param callback
     *            The authentication callback.
     */
    void startAuthentication(AuthenticatorSet authenticatorSet, AuthenticationRequestParams requestParams, AuthenticationUiCallback callback);

}

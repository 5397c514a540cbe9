/*
 * Wraps one app registration callback behind three SDK callback interfaces, so registration code
 * can hold a single object without knowing which callback type the app supplied. Each constructor
 * stores the same callback in every field its type supports. Each method forwards to its field
 * only when that field is set, so a call the app's callback cannot take is silently dropped
 * instead of failing.
 */
package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.core.IChooseAuthenticator;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticate;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

public class CallbackDelegate implements IChooseAuthenticator,
    IExternalUafRegistrationCallback,
    IServerDataAuthenticate {
    
    /**
     * When set, these three fields point at the same callback object; a null field turns its
     * forwarding methods into no-ops.
     */
    private IChooseAuthenticator authenticatorChooser;
    private IExternalUafRegistrationCallback registrationCallback;
    private IServerDataAuthenticate serverDataAuthenticator;
    
    /**
     * Leaves serverDataAuthenticator null, so for this callback type onServerData does nothing and
     * the supplied IServerDataAuthenticateCallback is not called here.
     */
    public CallbackDelegate(IUafRegistrationCallback callback) {
        this.authenticatorChooser = callback;
        this.registrationCallback = callback;
    }

    /**
     * Fills all three fields, so server-data requests also reach the app.
     */
    public CallbackDelegate(IUafRegistrationExCallback callback) {
        this.authenticatorChooser = callback;
        this.registrationCallback = callback;
        this.serverDataAuthenticator = callback;
    }

    @Override
    public void onUafRegistrationComplete(String message) {
        if (registrationCallback != null) {
            registrationCallback.onUafRegistrationComplete(message);
        }
    }

    @Override
    public void onUafRegistrationFailed(com.qualevik.fido.client.sdk.core.Error error) {
        if (registrationCallback != null) {
            registrationCallback.onUafRegistrationFailed(error);
        }
    }

    @Override
    public void onServerData(String serverData, IServerDataAuthenticateCallback callback) {
        if (serverDataAuthenticator != null) {
            serverDataAuthenticator.onServerData(serverData, callback);
        }        
    }

    @Override
    public void chooseAuthenticator(Authenticator[][] availableAuthenticators, IChooseAuthenticatorCallback callback) {
        if (authenticatorChooser != null) {
            authenticatorChooser.chooseAuthenticator(availableAuthenticators, callback);
        }
        
    }

    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
        if (authenticatorChooser != null) {
            authenticatorChooser.onPagedUIAuthenticatorsReady(pagedUIAuthenticators);
        }
    }
}

package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.core.IAuthenticationListener;
import com.qualevik.fido.client.sdk.core.IExternalUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUserLockWarningListener;

/**
 * The interface that must be implemented to receive callbacks from the SDK at the end of, or during, processing of an authentication
 * operation.
 *
 */
public interface AuthenticationListener2 extends IAuthenticationListener, IExternalUafAuthenticationCallback
        , IUserLockWarningListener {

    /**
     * Called when the authentication process has finished.<br><br>
     *
     * @return void
     */
    void onAuthenticationFinished();

}

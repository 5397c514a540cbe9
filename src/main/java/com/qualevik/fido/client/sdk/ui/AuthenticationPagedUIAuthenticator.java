/*
 * Supplies the authentication-mode fragment and capture controller for a pager page by delegating
 * to the SDK authenticator, passing the key infos given at construction together with the bundle
 * and callback held by the PagedUIAuthenticator base.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;

/**
 * This can be used to perform a paged authentication.
 */
public class AuthenticationPagedUIAuthenticator extends PagedUIAuthenticator {

    /**
     * Passed unchanged to every fragment and controller this pager builds.
     */
    Authenticator.KeyInfo[] keyInfos;

    public AuthenticationPagedUIAuthenticator(com.qualevik.fido.client.sdk.model.Authenticator authenticator,
                                              Authenticator sdkAuthenticator,
                                              Bundle bundle,
                                              Authenticator.AuthenticatorCallback authenticatorCallback,
                                              AuthenticatorSet serviceHelper,
                                              Authenticator.KeyInfo[] keyInfos) {
        super(authenticator, sdkAuthenticator, bundle, authenticatorCallback, serviceHelper);
        // Stored after the super call so both factory methods below can use it; a null array is
        // passed on to the SDK as null.
        this.keyInfos = keyInfos;
    }

    @Override
    public Fragment getFragment() throws Exception {
        // The fragment and the controller are built from the same keyInfos, bundle and callback,
        // so both target the same keys; any exception from the SDK authenticator reaches the
        // caller.
        return sdkAuthenticator.getAuthenticationFragment(keyInfos, bundle, callback);
    }

    @Override
    public CaptureControllerProtocol getController() throws Exception {
        return sdkAuthenticator.getAuthenticationController(keyInfos, bundle, callback);
    }

}

/*
 * Supplies the registration page for one authenticator. It keeps a registration data string
 * alongside the state held by the base class, and builds the fragment by passing that data with
 * the base class's bundle and callback to the SDK authenticator.
 */
package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.Authenticator.AuthenticatorCallback;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;

public class RegistrationPagedUIAuthenticator extends PagedUIAuthenticator {

    /**
     * Passed unchanged to the SDK authenticator whenever the fragment is built.
     */
    String registrationData;

    public RegistrationPagedUIAuthenticator(Authenticator metadata,
                                            com.qualevik.sdk.authenticator.Authenticator authenticator,
                                            Bundle bundle,
                                            AuthenticatorCallback callback,
                                            AuthenticatorSet serviceHelper,
                                            String registrationData) {
        super(metadata, authenticator, bundle, callback, serviceHelper);
        this.registrationData = registrationData;
    }

    @Override
    public CaptureControllerProtocol getController() throws Exception {
        // Always throws, so callers must not depend on a controller for registration.
        throw new UnsupportedOperationException("Controllers not yet implemented for registration");
    }

    @Override
    public Fragment getFragment() throws Exception {
        // Any exception raised by the SDK authenticator propagates to the caller.
        return this.sdkAuthenticator.getRegistrationFragment(registrationData, bundle, callback);
    }
}

package com.qualevik.fido.client.sdk.ui;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.sdk.authenticator.Authenticator.AuthenticatorCallback;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;

/**
 * Base for one authenticator page. It holds what a subclass needs to build a capture controller or
 * a fragment for that page. The fields are package-private so subclasses in this package read them
 * directly.
 */
public abstract class PagedUIAuthenticator {

    /**
     * Describes the authenticator. The page UI itself is obtained from sdkAuthenticator.
     */
    Authenticator metadata;
    com.qualevik.sdk.authenticator.Authenticator sdkAuthenticator;
    Bundle bundle;
    AuthenticatorCallback callback;
    AuthenticatorSet serviceHelper;

    public PagedUIAuthenticator(Authenticator metadata,
                                com.qualevik.sdk.authenticator.Authenticator sdkAuthenticator,
                                Bundle bundle,
                                AuthenticatorCallback callback,
                                AuthenticatorSet serviceHelper) {

        this.metadata = metadata;
        this.sdkAuthenticator = sdkAuthenticator;
        this.bundle = bundle;
        this.callback = callback;
        this.serviceHelper = serviceHelper;
    }

    public Authenticator getMetadata() {
        return metadata;
    }

    /**
     * The PagedUIAuthenticator subclass creates the controller
     *
     * @return The controller
     * @throws Exception If the controller is not required or cannot be
     *                   created.
     */
    public abstract CaptureControllerProtocol getController() throws Exception;

    /**
     * The PagedUIAuthenticator subclass creates the fragment
     *
     * @return The fragment
     * @throws Exception If the fragment cannot be created.
     */
    public abstract Fragment getFragment() throws Exception;

}

package com.qualevik.fido.client.sdk.ui;

import fido.client.sdk.internal.impl.operation.OperationHandler;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;

/**
 * This can be used to perform a paged authentication.
 */
public class AuthenticationPagedUIAuthenticator extends PagedUIAuthenticator {

    /**
     * Passed unchanged to every fresh or instance-scoped fragment and controller this pager
     * builds.
     */
    Authenticator.KeyInfo[] keyInfos;

    public AuthenticationPagedUIAuthenticator(com.qualevik.fido.client.sdk.model.Authenticator authenticator,
                                              Authenticator sdkAuthenticator,
                                              Bundle bundle,
                                              Authenticator.AuthenticatorCallback authenticatorCallback,
                                              OperationHandler factory,
                                              String[] instanceIds,
                                              Authenticator.KeyInfo[] keyInfos) {
        super(authenticator, sdkAuthenticator, bundle, authenticatorCallback, factory, instanceIds);
        this.keyInfos = keyInfos;
    }

    @Override
    protected Fragment getFreshFragment() throws Exception {
        return factory.getAuthenticationFragment(keyInfos, bundle, authenticatorCallback);
    }

    @Override
    protected CaptureControllerProtocol getFreshController() throws Exception {
        return factory.getAuthenticationController(keyInfos, bundle, authenticatorCallback);
    }

    @Override
    protected Fragment getFragmentWithInstanceId(String instanceId) throws Exception {
        return factory.getAuthenticationFragment(instanceId, keyInfos, bundle, authenticatorCallback);
    }

    @Override
    protected CaptureControllerProtocol getControllerWithInstanceId(String instanceId) throws Exception {
        // Unlike the other three methods, this looks up an already active controller by instance
        // id instead of building one, so keyInfos, bundle and the callback are not used.
        return Authenticator.Instance.getActiveController(instanceId);
    }

}

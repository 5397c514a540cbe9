/*
 * Wraps a PagedUIAuthenticator so that one authenticator can be driven without its paged UI. Each
 * method forwards to the wrapped instance, exposing its authenticator set, factor index, fragment,
 * capture controller and descriptor.
 */
package com.qualevik.fido.client.ixuaf;

import androidx.fragment.app.Fragment;

import com.qualevik.fido.client.sdk.ui.AuthenticatorDescriptor;
import com.qualevik.fido.client.sdk.ui.AuthenticatorSet;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticator;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;

public class HeadlessAuthenticator {

    private final PagedUIAuthenticator internalAuthenticator;

    /**
     * Package-private, so only code in this package creates wrappers; the reference is stored
     * without a null check, so a null authenticator fails on the first forwarded call.
     */
    HeadlessAuthenticator(PagedUIAuthenticator authenticator) {
        this.internalAuthenticator = authenticator;
    }

    public boolean isPartOfMultiFactorAuthentication(){
        return this.internalAuthenticator.getAuthenticatorSet().isMultiFactor();
    }

    public AuthenticatorSet getAuthenticatorSet() {
        return internalAuthenticator.getAuthenticatorSet();
    }

    public int getAuthenticatorSetIndex() {
        return internalAuthenticator.getFactorIndex();
    }

    public Fragment getFragment() throws Exception {
        return internalAuthenticator.getFragment();
    }

    public CaptureControllerProtocol getController() throws Exception {
        return internalAuthenticator.getController();
    }

    public AuthenticatorDescriptor getInfo() {
        return internalAuthenticator.getAuthenticatorInfo();
    }
}

/*
 * Passcode authenticator that supplies a registration and an authentication capture fragment to
 * its ADoS base class and reports fixed factor, protection and identity values. Initialization is
 * delegated to the base class, and its outcome is turned into a callback.
 */
package com.qualevik.sdk.ados.authenticator.authenticator;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.DynamicAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.AbstractAdosAuthenticator;
import com.qualevik.sdk.authenticator.capture.AuthenticatePasscodeFragment;
import com.qualevik.sdk.authenticator.capture.RegisterPasscodeFragment;

public class PasscodeAdosAuthenticator extends AbstractAdosAuthenticator {

    @Override
    public void initialize(Context context, Bundle initParams, CaptureFragmentFactory captureFragmentFactory, DynamicAuthenticator.InitializeCallback callback) {
        // Any Throwable from the base initialization, Errors included, goes to
        // onAuthenticatorInitFailure instead of propagating. The success callback fires only when
        // initialization returned without throwing.
        try {
            initialize(context, captureFragmentFactory, initParams);
            callback.onAuthenticatorInitSuccess();
        } catch (Throwable t) {
            callback.onAuthenticatorInitFailure(t);
        }
    }

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return RegisterPasscodeFragment.class;
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return AuthenticatePasscodeFragment.class;
    }

    @Override
    public Authenticator.Factor getFactor() {
        return Authenticator.Factor.PASSCODE;
    }

    @Override
    public String getDescription() {
        return "Acme ADoS Passcode Authenticator";
    }

    /**
     * Fixed identifier; the SRP subclass returns a different one, so the two report distinct IDs.
     */
    @Override
    public String getID() {
        return "7f9e554e-1898-4d60-804e-e4980c7c6794";
    }

    @Override
    public String getName() {
        return "Acme ADoS Passcode";
    }

    @Override
    public Authenticator.Protection getProtection() {
        return Authenticator.Protection.SOFTWARE;
    }

    @Override
    public int getVersionCode() {
        return 1;
    }

    @Override
    public String getVersionName() {
        return "1.0.0.0";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    protected String[] getEncryptedFilenames() {
        return new String[]{
                "weak.codes"
        };
    }
}

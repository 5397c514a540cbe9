package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.os.Bundle;

/**
 * An authenticator that the registry loads by class name and initialises itself.
 */
public interface DynamicAuthenticator extends Authenticator {

    interface InitializeCallback {
        void onAuthenticatorInitSuccess();

        void onAuthenticatorInitFailure(Throwable t);
    }

    void initialize(Context context, Bundle initParams, CaptureFragmentFactory captureFragmentFactory, InitializeCallback callback);
}

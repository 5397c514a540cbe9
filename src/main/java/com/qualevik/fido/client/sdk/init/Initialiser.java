/*
 * Declares how the SDK's initialisation is started and how to ask whether it has completed.
 */
package com.qualevik.fido.client.sdk.init;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;

/**
 * Initialises the SDK.
 */
public interface Initialiser {

    /**
     * The outcome arrives through initialiseCallback, not a return value.
     */
    void initialise(Bundle bundle, CaptureFragmentFactory captureFragmentFactory, IUafInitialiseCallback initialiseCallback);

    boolean isInitialised();
}

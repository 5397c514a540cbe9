/*
 * Declares how a registration request starts, with one overload for each callback type.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;

/**
 * Starts a UAF registration from the server's registration request.
 */
public interface RegistrationCancellable {

    /**
     * Takes the same request and options as the other overload, but reports the result through
     * IUafRegistrationExCallback.
     */
    void register(String registrationRequest, Bundle options, IUafRegistrationExCallback registrationCallback);

    void register(String registrationRequest, Bundle options, IUafRegistrationCallback registrationCallback);
}

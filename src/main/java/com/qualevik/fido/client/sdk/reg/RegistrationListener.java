package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;

/**
 * Receives the end of a registration that a RegistrationStarter carries out: its response, its
 * error, or its cancellation.
 */
public interface RegistrationListener extends IExternalUafRegistrationCallback {

    void onRegistrationCancelled();
}

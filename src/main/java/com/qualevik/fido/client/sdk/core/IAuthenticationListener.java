package com.qualevik.fido.client.sdk.core;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * Told of each failed user verification attempt of an authentication.
 */
public interface IAuthenticationListener {

    void onAuthenticationAttemptFailed(Authenticator authenticator, Bundle extras);
}

/*
 * Declares how authentication is started from an authenticator version, an options bundle and an
 * authenticator filter; the three overloads differ in the callback type that receives the outcome.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationExCallback;

public interface AuthenticationStarter {
    void startAuthentication(String authenticatorVersion, Bundle options, IFidoSdk.AuthenticatorFilter filter, AuthenticationCallback callback);

    void startAuthentication(String authenticatorVersion, Bundle options, IFidoSdk.AuthenticatorFilter filter, IUafAuthenticationCallback callback);

    void startAuthentication(String authenticatorVersion, Bundle options, IFidoSdk.AuthenticatorFilter filter, IUafAuthenticationExCallback callback);


}

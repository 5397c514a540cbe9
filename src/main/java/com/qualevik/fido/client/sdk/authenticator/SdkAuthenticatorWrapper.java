/*
 * Pairs the FIDO model description of an authenticator, kept by the base class, with the SDK
 * authenticator object behind it. Subclasses such as AdosAuthenticatorWrapper narrow the type
 * getSdkAuthenticator returns.
 */
package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.sdk.authenticator.Authenticator;

/*
 * An abstraction for a Daon SDK device.
 */
public class SdkAuthenticatorWrapper extends AuthenticatorWrapper{

    private com.qualevik.sdk.authenticator.Authenticator sdkAuthenticator;

    public SdkAuthenticatorWrapper(com.qualevik.fido.client.sdk.model.Authenticator authenticator, com.qualevik.sdk.authenticator.Authenticator sdkAuthenticator) {
        super(authenticator);
        this.sdkAuthenticator = sdkAuthenticator;
    }

    public Authenticator getSdkAuthenticator() {
        return sdkAuthenticator;
    }
}

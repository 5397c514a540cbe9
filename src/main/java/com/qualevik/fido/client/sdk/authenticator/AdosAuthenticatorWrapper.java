/*
 * Narrows the SDK authenticator held by SdkAuthenticatorWrapper to AdosAuthenticator. The
 * constructor accepts only an AdosAuthenticator, so the cast in getAdosAuthenticator holds for
 * objects built through it.
 */
package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.sdk.authenticator.AdosAuthenticator;
import com.qualevik.sdk.authenticator.Authenticator;

/**
 * ADoS authenticator adapter object.
 */
public class AdosAuthenticatorWrapper extends SdkAuthenticatorWrapper {

    @Override
    public Authenticator getSdkAuthenticator() {
        return getAdosAuthenticator();
    }

    public AdosAuthenticatorWrapper(com.qualevik.fido.client.sdk.model.Authenticator authenticator, AdosAuthenticator adosAuthenticator) {
        super(authenticator, adosAuthenticator);
    }

    public AdosAuthenticator getAdosAuthenticator() {
        return (AdosAuthenticator) super.getSdkAuthenticator();
    }
}

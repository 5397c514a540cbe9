package com.qualevik.fido.client.sdk.model;

/**
 * An authenticator together with whether the user has a registration on it.
 */
public class AuthenticatorReg extends Authenticator {

    private boolean registered;

    /**
     * Copies the given authenticator; it starts as not registered.
     * @param authenticator to construct this object from
     */
    public AuthenticatorReg(Authenticator authenticator) {
        super(authenticator);
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}

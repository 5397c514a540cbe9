package com.qualevik.fido.client.sdk.model;

/**
 * Identifies the key to be deregistered: an authenticator's AAID and the key's KeyID.
 */
public class DeregisterAuthenticator {

    /** AAID of the authenticator that holds the key. */
    public String aaid;

    /** base64url encoded KeyID of the key. */
    public String keyID;
}

package com.qualevik.fido.client.sdk.model;

/**
 * Authentication request message. Sent from the Server to the Client.
 */
public class AuthenticationRequest extends UafRequestWithPolicy {

    /** Transaction data to be confirmed by the user, one entry per content type. Optional. */
    public Transaction[] transaction;
}

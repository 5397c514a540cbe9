package com.qualevik.fido.client.sdk.model;

/**
 * Registration request message. Sent from the Server to the Client.
 */
public class RegistrationRequest extends UafRequestWithPolicy {

    /** Human-readable user account name. */
    public String username;
}

package com.qualevik.fido.client.sdk.model;

/**
 * Authentication response message. Sent from the Client to the Server.
 */
public class AuthenticationResponse extends UafProtocolMessageBase {

    /** base64url encoded FinalChallengeParams. */
    public String fcParams;

    /** One signed assertion per authenticator used. */
    public AuthenticatorSignAssertion[] assertions;
}

package com.qualevik.fido.client.sdk.model;

/**
 * Registration response message. Sent from the Client to the Server.
 */
public class RegistrationResponse extends UafProtocolMessageBase {

    /** base64url encoded FinalChallengeParams. */
    public String fcParams;

    /** One assertion per registered authenticator. */
    public AuthenticatorRegistrationAssertion[] assertions;
}

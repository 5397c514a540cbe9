package com.qualevik.fido.client.sdk.model;

/**
 * A signed authentication assertion of one authenticator, as sent in an authentication response.
 */
public class AuthenticatorSignAssertion {

    /** Name of the assertion's encoding, e.g. "UAFV1TLV". */
    public String assertionScheme;

    /** base64url encoded authentication assertion (TAG_UAFV1_AUTH_ASSERTION). */
    public String assertion;

    /** Extensions returned by the authenticator. */
    public Extension[] exts;
}

package com.qualevik.fido.client.sdk.model;

/**
 * A registration assertion of one authenticator, as sent in a registration response.
 */
public class AuthenticatorRegistrationAssertion {

    /** Name of the assertion's encoding, e.g. "UAFV1TLV". */
    public String assertionScheme;

    /** base64url encoded registration assertion (TAG_UAFV1_REG_ASSERTION). */
    public String assertion;

    /** PNG characteristics of the authenticator's transaction display, if any. */
    public DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;

    /** Extensions returned by the authenticator. */
    public Extension[] exts;
}

package com.qualevik.fido.client.sdk.model;

/**
 * A UAF request that carries a server challenge and a policy: registration and authentication.
 */
public class UafRequestWithPolicy extends UafProtocolMessageBase {

    /** Server-provided challenge value. */
    public String challenge;

    /** Which authenticators the server accepts for this operation. */
    public Policy policy;
}

package com.qualevik.fido.client.sdk.model;

/**
 * A UAF extension: an identifier, its data, and whether an unknown extension fails the operation.
 */
public class Extension {

    /** Identifier of the extension. */
    public String id;

    /** Extension data (base64url encoded where binary). */
    public String data;

    /** Whether an authenticator that does not know this extension must fail. */
    public boolean fail_if_unknown;
}

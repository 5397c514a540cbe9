package com.qualevik.fido.client.sdk.model;

/**
 * An ASM Authenticate response.
 */
public class AuthenticateAsmResponse extends AsmResponse {

    public AuthenticateOut responseData;

    /** The assertion the authenticator made. */
    public static class AuthenticateOut {
        /** base64url encoded assertion. */
        public String assertion;

        public String assertionScheme;
    }
}

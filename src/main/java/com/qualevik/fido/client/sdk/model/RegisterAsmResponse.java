package com.qualevik.fido.client.sdk.model;

/**
 * An ASM Register response.
 */
public class RegisterAsmResponse extends AsmResponse {

    public RegisterOut responseData;

    /** The assertion the authenticator made. */
    public static class RegisterOut {
        /** base64url encoded assertion. */
        public String assertion;

        public String assertionScheme;
    }
}

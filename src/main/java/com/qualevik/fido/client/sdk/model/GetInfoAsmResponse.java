package com.qualevik.fido.client.sdk.model;

/**
 * An ASM GetInfo response.
 */
public class GetInfoAsmResponse extends AsmResponse {

    public GetInfoOut responseData;

    /** The authenticators the ASM offers. */
    public static class GetInfoOut {
        public AsmAuthenticatorInfo[] Authenticators;
    }
}

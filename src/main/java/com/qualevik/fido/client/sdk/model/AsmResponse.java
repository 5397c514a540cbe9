package com.qualevik.fido.client.sdk.model;

/**
 * A response from an ASM. Responses with data are subclasses holding it as "responseData".
 */
public class AsmResponse {

    /** ASM status code; 0 is success. */
    public short statusCode;

    public Extension[] exts;
}

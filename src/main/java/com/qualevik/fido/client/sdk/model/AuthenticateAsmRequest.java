/*
 * Types the args of an ASM Authenticate request as AuthenticateIn.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * An ASM Authenticate request.
 */
public class AuthenticateAsmRequest extends AsmRequest {

    public AuthenticateIn args;

    @Override
    public void setArgs(IAsmRequestArgs args) {
        // Other argument types throw ClassCastException.
        this.args = (AuthenticateIn) args;
    }
}

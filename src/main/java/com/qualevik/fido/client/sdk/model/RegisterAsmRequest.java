/*
 * Ties a Register request to RegisterIn arguments.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * An ASM Register request.
 */
public class RegisterAsmRequest extends AsmRequest {

    public RegisterIn args;

    /**
     * Any other argument type throws ClassCastException here.
     */
    @Override
    public void setArgs(IAsmRequestArgs args) {
        this.args = (RegisterIn) args;
    }
}

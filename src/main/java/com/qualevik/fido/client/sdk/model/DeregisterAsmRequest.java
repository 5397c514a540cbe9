/*
 * Ties a Deregister request to DeregisterIn arguments.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * An ASM Deregister request.
 */
public class DeregisterAsmRequest extends AsmRequest {

    public DeregisterIn args;

    /**
     * Any other IAsmRequestArgs, such as RegisterIn, throws ClassCastException; null passes the
     * cast.
     */
    @Override
    public void setArgs(IAsmRequestArgs args) {
        this.args = (DeregisterIn) args;
    }
}

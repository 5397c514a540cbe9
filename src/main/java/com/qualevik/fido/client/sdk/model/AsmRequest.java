package com.qualevik.fido.client.sdk.model;

/**
 * A request to an ASM. Requests that carry arguments are subclasses holding them as "args".
 */
public class AsmRequest {

    /** The ASM request types, named as in the "requestType" field. */
    public enum Type {
        GetInfo, Register, Authenticate, Deregister, GetRegistrations
    }

    /** One of the Type names. */
    public String requestType;

    /** ASM version of the request. */
    public Version asmVersion;

    /** Index of the authenticator the request is for; none for GetInfo. */
    public Integer authenticatorIndex;

    public Extension[] exts;

    /**
     * Sets the request's arguments. A request type without arguments has none to set.
     * @param args RegisterIn, AuthenticateIn or DeregisterIn, matching the request type.
     */
    public void setArgs(IAsmRequestArgs args) {
    }
}

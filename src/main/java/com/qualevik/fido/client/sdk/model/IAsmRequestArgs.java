package com.qualevik.fido.client.sdk.model;

/**
 * The arguments of an ASM request: RegisterIn, AuthenticateIn or DeregisterIn.
 */
public interface IAsmRequestArgs {
}

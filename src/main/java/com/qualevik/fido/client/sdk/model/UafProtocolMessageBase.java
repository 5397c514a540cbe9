package com.qualevik.fido.client.sdk.model;

/**
 * The part that every UAF protocol message has: its operation header.
 */
public class UafProtocolMessageBase {

    /** Operation header. */
    public OperationHeader header;
}

package com.qualevik.fido.client.sdk.tlv;

/**
 * One tag of a TLV document and its value bytes (for a composite tag, the encoded tags it holds).
 */
public class TlvValue {

    public final int tag;

    public final byte[] value;

    public TlvValue(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }
}

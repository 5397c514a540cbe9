/*
 * Moves through a byte array with a single forward position. It returns little-endian 16-bit
 * numbers and copied slices of values; the parser calls readShort twice, then read, for each tag.
 */
package com.qualevik.fido.client.sdk.tlv;

import java.io.IOException;

/**
 * Reads the little-endian 16-bit fields and the values of a UAF TLV byte string.
 */
public class TlvInput {

    private final byte[] bytes;
    private int position;

    public TlvInput(byte[] bytes) {
        this.bytes = bytes;
    }

    boolean hasMore() {
        return position < bytes.length;
    }

    int readShort() throws IOException {
        byte[] pair = read(2);
        // Low byte comes first: 0x01 then 0x3E gives 0x3E01. Masking with 0xFF stops negative
        // bytes from sign-extending.
        return (pair[0] & 0xFF) | ((pair[1] & 0xFF) << 8);
    }

    byte[] read(int length) throws IOException {
        // The check compares the length with the bytes left, so position + length cannot overflow,
        // and the position does not move when the read fails.
        if (length > bytes.length - position) {
            throw new IOException("TLV data ends before its declared length");
        }
        byte[] result = new byte[length];
        System.arraycopy(bytes, position, result, 0, length);
        position += length;
        return result;
    }
}

package com.qualevik.fido.client.sdk.tlv;

/**
 * Encodes the numbers of a UAF TLV assertion, which are little-endian.
 */
public class TlvUtils {

    /**
     * @return the two bytes of a 16-bit value (a tag, a length, a version or an algorithm).
     */
    public static byte[] toBytes(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    /**
     * @return the four bytes of a 32-bit value (a counter).
     */
    public static byte[] toIntBytes(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }
}

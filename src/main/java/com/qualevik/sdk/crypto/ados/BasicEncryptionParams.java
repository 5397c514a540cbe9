/*
 * Holds the sequence number and nonce used as basic encryption parameters, and checks both when
 * they are passed to the constructor.
 */
package com.qualevik.sdk.crypto.ados;

import androidx.annotation.NonNull;

/**
 * Wrapper for the basic encryption parameters required by ADoS:
 * - Sequence and
 * - Nonce
 */
public class BasicEncryptionParams implements EncryptionParams {
    private int sequence;
    private byte[] nonce;

    /**
     * Leaves sequence at 0 and nonce null, with no range checks.
     */
    public BasicEncryptionParams() {}

    public BasicEncryptionParams(int sequence, @NonNull byte[] nonce) {

        // Both limits keep each value within one unsigned byte, which SecureMessageData relies on
        // when it writes the sequence and the nonce length as single bytes.
        if (sequence < 0 || sequence > 255) {
            throw new IllegalArgumentException("Illegal sequence value. Valid range: 0-255. Supplied value: " + sequence);
        }

        if (nonce.length < 8 || nonce.length > 255) {
            throw new IllegalArgumentException("Illegal nonce length. Valid range: 8-255. Length of supplied nonce: " + nonce.length);
        }

        this.sequence = sequence;
        this.nonce = nonce;
    }

    public int getSequence() {
        return sequence;
    }

    public byte[] getNonce() {
        return nonce;
    }
}

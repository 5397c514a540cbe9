/*
 * Packs a nonce, a sequence number and message content into one byte array, and parses such an
 * array back. The layout is a one-byte nonce length, the nonce, a one-byte sequence, then the
 * content. The parsing constructor and getEncoded follow the same layout, and parsed values go
 * through the range checks of BasicEncryptionParams.
 */
package com.qualevik.sdk.crypto.ados;

import androidx.annotation.NonNull;

/**
 * Wrapper for encrypted message data
 */
public class SecureMessageData implements EncodedData {

    private byte[] content;
    private BasicEncryptionParams encryptionParams;

    public SecureMessageData(@NonNull byte[] encoded) {

        int idx = 0;
        // The length byte is read unsigned, so 0x10 gives a 16-byte nonce; a length below 8 is
        // rejected when the params are built.
        byte[] nonce = new byte[encoded[idx++] & 0xff];
        System.arraycopy(encoded, idx, nonce, 0, nonce.length);
        idx += nonce.length;
        int sequence = encoded[idx++] & 0xff;

        // Everything after the sequence byte is content: a 30-byte input with a 16-byte nonce
        // leaves 30 - 18 = 12 bytes.
        content = new byte[encoded.length - idx];
        System.arraycopy(encoded, idx, content, 0, content.length);
        encryptionParams = new BasicEncryptionParams(sequence, nonce);
    }

    public SecureMessageData(@NonNull byte[] content, @NonNull BasicEncryptionParams encryptionParams) {
        this.content = content;
        this.encryptionParams = encryptionParams;
    }

    @Override
    public byte[] getEncoded() {

        int idx = 0;
        byte[] encoded = new byte[encryptionParams.getNonce().length + 1 + 1 + content.length];
        encoded[idx++] = (byte)encryptionParams.getNonce().length;
        // encoded[0] is read back unsigned so that nonce lengths from 128 to 255 stay positive.
        System.arraycopy(encryptionParams.getNonce(), 0, encoded, idx, encoded[0] & 0xff);
        idx+=encoded[0] & 0xff;
        encoded[idx++] = (byte)(encryptionParams.getSequence() & 255);
        System.arraycopy(content, 0, encoded,idx, content.length);
        return encoded;
    }

    public BasicEncryptionParams getEncryptionParams() {
        return encryptionParams;
    }

    public byte[] getContent() {
        return content;
    }

}

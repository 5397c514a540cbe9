/*
 * Adds to the base encryption result the IV used for the data and the session key in its wrapped
 * form, as built by the AES/RSA encryptor.
 */
package com.qualevik.sdk.crypto.ados;

import androidx.annotation.NonNull;

public class SessionKeyEncryptionResult extends EncryptionResultBase {

    private byte[] iv;
    private byte[] wrappedSessionKey;

    public SessionKeyEncryptionResult(@NonNull byte[] data, @NonNull byte[] iv, @NonNull byte[] wrappedSessionKey) {
        super(data);
        this.iv = iv;
        this.wrappedSessionKey = wrappedSessionKey;
    }

    public byte[] getWrappedSessionKey() {
        return wrappedSessionKey;
    }

    public byte[] getIv() {
        return iv;
    }
}

/*
 * Plain EncryptionResult whose getEncryptedData returns the same array passed to the constructor,
 * with no copy made.
 */
package com.qualevik.sdk.crypto.ados;

import androidx.annotation.NonNull;

public class EncryptionResultBase implements EncryptionResult {

    private byte[] encryptedData;

    public EncryptionResultBase(@NonNull byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    @Override
    public byte[] getEncryptedData() {
        return encryptedData;
    }
}

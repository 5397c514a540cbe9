package com.qualevik.sdk.crypto.ados;

/**
 * Encrypts data for the ADoS server under one algorithm ID.
 */
public interface Encryptor {

    void init(EncryptionParams params);

    EncryptionResult encrypt(byte[] data);

    String getId();
}

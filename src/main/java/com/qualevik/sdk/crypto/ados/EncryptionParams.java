package com.qualevik.sdk.crypto.ados;

/**
 * Parameters an encryptor is initialised with.
 */
public interface EncryptionParams {
}

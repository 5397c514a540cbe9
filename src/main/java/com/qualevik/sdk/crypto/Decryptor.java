package com.qualevik.sdk.crypto;

/**
 * Decrypts data that the SDK encrypted with its own data key.
 */
public interface Decryptor {

    byte[] decrypt(byte[] cipherText) throws Exception;
}

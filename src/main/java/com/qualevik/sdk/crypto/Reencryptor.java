package com.qualevik.sdk.crypto;

/**
 * Moves data encrypted under an old key to the new key.
 */
public interface Reencryptor {

    boolean isReencryptRequired();

    byte[] reencrypt(byte[] oldData) throws Exception;

    void finalizeReencrypt();
}

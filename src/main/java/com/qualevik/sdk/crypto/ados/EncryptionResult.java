/*
 * The outcome of an Encryptor's encrypt call: its cipher bytes.
 */
package com.qualevik.sdk.crypto.ados;

public interface EncryptionResult {

    byte[] getEncryptedData();
}

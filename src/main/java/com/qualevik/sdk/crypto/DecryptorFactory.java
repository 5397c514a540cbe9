/*
 * Returns the decryptor for the cipher algorithm set on CryptoSdk, and only works after the SDK
 * has been initialized.
 */
package com.qualevik.sdk.crypto;

import android.content.Context;

import com.qualevik.sdk.crypto.keystore.KeyStoreDecryptor;

public class DecryptorFactory {

    /**
     * Get decryptor
     *
     * @return Decryptor
     */
    public static Decryptor getDecryptor(final Context context) {

        if (!CryptoSdk.getInstance().isInitialized()) {
            throw new RuntimeException("The crypto SDK has not been initialized.");
        }

        String cipherAlgorithm = CryptoSdk.getInstance().getCipherAlgorithm();

        // Only "AES", the default, is matched; any other configured algorithm throws at this
        // point.
        switch (cipherAlgorithm) {
            case "AES":
                return new KeyStoreDecryptor(context);
            default:
                throw new RuntimeException("Unrecognized cipher algorithm: " + cipherAlgorithm);
        }
    }
}

/*
 * Decrypts data with a secret key that is chosen once, on first use, from SecretKeyStore. It
 * records whether the key came from the key store lookup or is the fallback key, and decrypt picks
 * the DataCipher to match: the plain one for the key store key, or the one set to the SHA-256
 * digest algorithm for the fallback key.
 */
package com.qualevik.sdk.crypto.keystore;

import android.content.Context;

import com.qualevik.sdk.crypto.Decryptor;
import com.qualevik.sdk.crypto.cryptography.DataCipher;
import com.qualevik.sdk.crypto.cipher.SecretKeyStore;

import javax.crypto.SecretKey;

public class KeyStoreDecryptor implements Decryptor {

    private Context context;
    private SecretKeyStore keyStore;
    private DataCipher keyStoreCipher;
    private DataCipher digestCipher;
    /**
     * Tells which cipher matches the cached key; it is only meaningful after loadKey has set key.
     */
    private boolean fromKeyStore;
    private SecretKey key;

    public KeyStoreDecryptor(Context context) {
        this.context = context;
        this.keyStore = new SecretKeyStore();
        this.keyStoreCipher = new DataCipher();
        this.digestCipher = new DataCipher();
        this.digestCipher.setDigestAlgorithm("SHA-256");
    }

    @Override
    public byte[] decrypt(byte[] cipherText) throws Exception {
        loadKey();
        byte[] clearText;
        if (fromKeyStore) {
            clearText = keyStoreCipher.decrypt(cipherText, key);
        } else {
            clearText = digestCipher.decrypt(cipherText, key);
        }

        return clearText;
    }

    // Prefers the key store key; otherwise falls back to the key used with the SHA-256 cipher.
    private void loadKey() {
        // A null key means no lookup has happened yet; after the first call the key and its source
        // are reused and never looked up again.
        if (key == null) {
            SecretKey key = keyStore.getKeyStoreKey(context);
            if (key != null) {
                this.key = key;
                this.fromKeyStore = true;
            } else {
                this.key = keyStore.getFallbackKey(context);
                this.fromKeyStore = false;
            }
        }
    }

}

/*
 * Finds the AES keys the data cipher uses. loadOldKey reads a Base64 key from the default shared
 * preferences, and deleteOldKey drops it. loadNewKey returns the key store key, creating it on API
 * 23 and above when it is absent. When the key store yields no key, it falls back to the
 * file-based master key from TextCodec. The old key and the new key are held in separate places,
 * so a caller can load both at once.
 */
package com.qualevik.sdk.crypto.cipher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.qualevik.sdk.crypto.codec.TextCodec;
import com.qualevik.sdk.crypto.security.PlatformCapabilities;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys of the data cipher: the old key of an earlier install (preference "daon.cipher", Base64),
 * the new key in the Android key store (alias "daon.cipher.2"), and the master key where the key
 * store is missing.
 */
public class SecretKeyStore {

    private static final String OLD_KEY = "daon.cipher";
    private static final String KEY_STORE_ALIAS = "daon.cipher.2";

    public SecretKey loadOldKey(Context context) {
        String encoded = PreferenceManager.getDefaultSharedPreferences(context).getString(OLD_KEY, null);
        // Returns null when the preference is absent, so callers can tell there is no old key.
        return encoded == null ? null : new SecretKeySpec(Base64.decode(encoded, Base64.DEFAULT), "AES");
    }

    public void deleteOldKey(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the key is gone from storage when this returns; its
        // boolean result is not checked.
        preferences.edit().remove(OLD_KEY).commit();
    }

    public SecretKey loadNewKey(Context context) {
        SecretKey key = getKeyStoreKey(context);
        // Generates a key only when none exists under the alias and the KeyGenParameterSpec API is
        // there (API 23 and above); on older devices the fallback key is used.
        if (key == null && PlatformCapabilities.isKeyStoreApiSupported()) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // CBC with PKCS7 padding matches DataCipher's transformation. Randomized
                // encryption is turned off so that the key store accepts the IV that DataCipher
                // supplies itself.
                generator.init(new KeyGenParameterSpec.Builder(KEY_STORE_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(false)
                        .build());
                key = generator.generateKey();
            } catch (Exception e) {
                // Any failure during generation falls through to the master key instead of
                // propagating.
                key = null;
            }
        }
        return key != null ? key : getFallbackKey(context);
    }

    public SecretKey getKeyStoreKey(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded, here with a null parameter, before getKey can be
            // called.
            keyStore.load(null);
            // Returns null when no entry has the alias, so loadNewKey treats null as "not created
            // yet"; any error also ends in null.
            return (SecretKey) keyStore.getKey(KEY_STORE_ALIAS, null);
        } catch (Exception e) {
            return null;
        }
    }

    public SecretKey getFallbackKey(Context context) {
        // Returns the AES master key file from TextCodec, shared with every other caller of create
        // for "AES"; it throws IllegalStateException if the file cannot be made or read.
        return TextCodec.create(context, "AES");
    }
}

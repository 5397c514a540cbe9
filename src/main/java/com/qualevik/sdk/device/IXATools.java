package com.qualevik.sdk.device;

import android.content.Context;
import android.util.Base64;

import com.qualevik.sdk.crypto.SecureStorageFactory;

/***
 * The IXATools class provides helpers to encrypt and decrypt strings with the SDK secure storage.
 */
public class IXATools {

    /**
     * Decrypt a String using a secure storage utilizing the SDK internal default storage ID
     *
     * @param context Context
     * @param data    String to decrypt
     * @return Decrypted String
     * @throws Exception if an error occurs during decryption
     */
    public static String decrypt(Context context, String data) throws Exception {
        String decryptedString = null;
        // null or empty input returns null without touching the storage.
        if (data != null && data.length() > 0) {
            // DEFAULT decoding also accepts the unwrapped output of encrypt.
            byte[] dataBytes = Base64.decode(data, Base64.DEFAULT);
            byte[] decrypted = SecureStorageFactory.getStorageInstance(context).decrypt(dataBytes);
            // new String and getBytes both use the platform default charset, so a string survives
            // encrypt followed by decrypt.
            decryptedString = new String(decrypted);
        }
        return decryptedString;
    }

    /**
     * Encrypt a String using the SDK secure storage utilizing the SDK internal default storage ID
     * @param context Context
     * @param data String to encrypt
     * @return Encrypted String
     * @throws Exception if an error occurs during encryption
     */
    public static String encrypt(Context context, String data) throws Exception {
        String base64 = null;
        // Only null returns null; an empty string is still encrypted.
        if (data != null) {
            byte[] encrypted = SecureStorageFactory.getStorageInstance(context).encrypt(data.getBytes());
            // NO_WRAP keeps the Base64 on one line, with no line breaks inside.
            base64 = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        }
        return base64;
    }

    /**
     * Encrypt a String using the SDK secure storage utilizing a custom storage ID
     * @param context Context
     * @param data String to encrypt
     * @param storageName unique ID for a secure storage instance
     * @return Encrypted String
     * @throws Exception if an error occurs during encryption
     * @deprecated "Secure Storage" is now deprecated
     */
    @Deprecated
    public static String encrypt(Context context, String data, String storageName) throws Exception {
        String base64 = null;
        if (data != null) {
            byte[] encrypted = SecureStorageFactory.getStorageInstance(context, storageName).encrypt(data.getBytes());
            base64 = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        }
        return base64;
    }

    /**
     * Decrypt a String using a secure storage utilizing a custom storage ID
     * @param context Context
     * @param data String to decrypt
     * @param storageName unique ID for a secure storage instance
     * @return Decrypted String
     * @throws Exception if an error occurs during decryption
     * @deprecated "Secure Storage" is now deprecated
     */
    @Deprecated
    public static String decrypt(Context context, String data, String storageName) throws Exception {
        String decryptedString = null;
        // Same rule as the default storage: null or empty input returns null.
        if (data != null && data.length() > 0) {
            byte[] dataBytes = Base64.decode(data, Base64.DEFAULT);
            byte[] decrypted = SecureStorageFactory.getStorageInstance(context, storageName).decrypt(dataBytes);
            decryptedString = new String(decrypted);
        }
        return decryptedString;
    }
}

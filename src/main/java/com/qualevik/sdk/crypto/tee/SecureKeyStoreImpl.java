package com.qualevik.sdk.crypto.tee;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.keystore.AndroidSecureKeyStore;

import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

/**
 * The key store for a named data alias: the Android key store, with keys kept in files encrypted
 * under the master key where the device has none.
 */
public class SecureKeyStoreImpl extends AndroidSecureKeyStore {

    public SecureKeyStoreImpl(Context context, Cryptography cryptography, SecretKey masterKey, Bundle args) throws NoSuchAlgorithmException {
        super(context, cryptography, masterKey, args);
    }
}

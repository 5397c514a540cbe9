package com.qualevik.sdk.crypto.security;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.crypto.CryptoSdk;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.codec.TextCodec;
import com.qualevik.sdk.crypto.cryptography.DataCipher;
import com.qualevik.sdk.crypto.keystore.AndroidSecureKeyStore;
import com.qualevik.sdk.crypto.storage.SoftwareSecureStorage;

/**
 * One way of keeping keys and data, named in the key store order. By default data lives in
 * software storage under the master key and keys in the Android key store, typed with the method's
 * name.
 */
public abstract class SecurityMethod {

    private final String name;

    protected SecurityMethod(String name) {
        this.name = name;
    }

    public abstract boolean isAvailable();

    public SecureStorage createStorage(Context context, Bundle options) throws Exception {
        return new SoftwareSecureStorage(context, new DataCipher(), masterKey(context));
    }

    public SecureKeyStore createKeyStore(Context context, Bundle options) throws Exception {
        Bundle args = options == null ? new Bundle() : new Bundle(options);
        args.putString("keystore.property.type", name);
        return new AndroidSecureKeyStore(context, new DataCipher(), masterKey(context), args);
    }

    protected static javax.crypto.SecretKey masterKey(Context context) {
        return TextCodec.create(context, CryptoSdk.getInstance().getCipherAlgorithm());
    }
}

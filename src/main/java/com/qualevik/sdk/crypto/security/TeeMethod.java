/*
 * Security method "TEE", available when CryptoSdk reports external crypto support. It overrides
 * both factories. Storage is a TeeSecureStorage given a DataCipher, the master key and the
 * caller's options, and keys come from a TeeKeyStore built from the options alone.
 */
package com.qualevik.sdk.crypto.security;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.crypto.CryptoSdk;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorage;
import com.qualevik.sdk.crypto.cryptography.DataCipher;
import com.qualevik.sdk.crypto.storage.TeeSecureStorage;
import com.qualevik.sdk.crypto.tee.TeeKeyStore;

/**
 * Keys and data in the external TEE.
 */
public class TeeMethod extends SecurityMethod {

    public TeeMethod() {
        super("TEE");
    }

    @Override
    public boolean isAvailable() {
        return CryptoSdk.getInstance().isExtCryptoSupported();
    }

    @Override
    public SecureStorage createStorage(Context context, Bundle options) throws Exception {
        return new TeeSecureStorage(new DataCipher(), masterKey(context), options);
    }

    @Override
    public SecureKeyStore createKeyStore(Context context, Bundle options) throws Exception {
        // The options go in unchanged and may be null; the base class's copy, which adds
        // keystore.property.type, is not made here.
        return new TeeKeyStore(options);
    }
}

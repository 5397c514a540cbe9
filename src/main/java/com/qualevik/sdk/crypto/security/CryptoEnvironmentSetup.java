package com.qualevik.sdk.crypto.security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * Prepares the JCA environment the SDK's ciphers use: where the platform has no "BC" provider
 * (which Android has, and which knows AES/CBC/PKCS7Padding), the BouncyCastle provider is added.
 */
public class CryptoEnvironmentSetup {

    public static void setup() {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}

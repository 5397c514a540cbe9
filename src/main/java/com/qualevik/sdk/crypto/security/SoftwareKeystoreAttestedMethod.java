/*
 * Security method "SoftwareKeystoreAttested", available on API 23 and above when CryptoSdk also
 * reports key attestation support; it uses the base class's storage and key store.
 */
package com.qualevik.sdk.crypto.security;

import com.qualevik.sdk.crypto.CryptoSdk;

public class SoftwareKeystoreAttestedMethod extends SecurityMethod {

    public SoftwareKeystoreAttestedMethod() {
        super("SoftwareKeystoreAttested");
    }

    @Override
    public boolean isAvailable() {
        CryptoSdk sdk = CryptoSdk.getInstance();
        return PlatformCapabilities.isKeyStoreApiSupported() && sdk.isKeyAttestationSupported();
    }
}

/*
 * Security method "HardwareKeystoreAttested", available only when CryptoSdk reports both hardware
 * OS keys and key attestation support.
 */
package com.qualevik.sdk.crypto.security;

import com.qualevik.sdk.crypto.CryptoSdk;

public class HardwareKeystoreAttestedMethod extends SecurityMethod {

    public HardwareKeystoreAttestedMethod() {
        super("HardwareKeystoreAttested");
    }

    @Override
    public boolean isAvailable() {
        CryptoSdk sdk = CryptoSdk.getInstance();
        return sdk.isHardwareOsKeysSupported() && sdk.isKeyAttestationSupported();
    }
}

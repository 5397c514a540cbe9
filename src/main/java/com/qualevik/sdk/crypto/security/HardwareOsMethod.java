/*
 * Security method "HardwareOS", available whenever CryptoSdk reports hardware OS keys, with no
 * API-level check.
 */
package com.qualevik.sdk.crypto.security;

import com.qualevik.sdk.crypto.CryptoSdk;

public class HardwareOsMethod extends SecurityMethod {

    public HardwareOsMethod() {
        super("HardwareOS");
    }

    @Override
    public boolean isAvailable() {
        CryptoSdk sdk = CryptoSdk.getInstance();
        return sdk.isHardwareOsKeysSupported();
    }
}

/*
 * Security method "HardwareKeystore", available when the key store API exists (API 23 and above)
 * and CryptoSdk reports hardware OS keys.
 */
package com.qualevik.sdk.crypto.security;

import com.qualevik.sdk.crypto.CryptoSdk;

public class HardwareKeystoreMethod extends SecurityMethod {

    public HardwareKeystoreMethod() {
        super("HardwareKeystore");
    }

    @Override
    public boolean isAvailable() {
        CryptoSdk sdk = CryptoSdk.getInstance();
        return PlatformCapabilities.isKeyStoreApiSupported() && sdk.isHardwareOsKeysSupported();
    }
}

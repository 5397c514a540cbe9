/*
 * Security method "SoftwareNoKeystore", available only below API 23, where the key store API is
 * missing.
 */
package com.qualevik.sdk.crypto.security;

public class SoftwareNoKeystoreMethod extends SecurityMethod {

    public SoftwareNoKeystoreMethod() {
        super("SoftwareNoKeystore");
    }

    @Override
    public boolean isAvailable() {
        return !PlatformCapabilities.isKeyStoreApiSupported();
    }
}

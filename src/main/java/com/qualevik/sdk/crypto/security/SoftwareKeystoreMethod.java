/*
 * Security method "SoftwareKeystore", available on API 23 and above, where the key store API
 * exists.
 */
package com.qualevik.sdk.crypto.security;

public class SoftwareKeystoreMethod extends SecurityMethod {

    public SoftwareKeystoreMethod() {
        super("SoftwareKeystore");
    }

    @Override
    public boolean isAvailable() {
        return PlatformCapabilities.isKeyStoreApiSupported();
    }
}

/*
 * Security method "Software", always available, using the base class's storage and key store.
 */
package com.qualevik.sdk.crypto.security;

public class SoftwareMethod extends SecurityMethod {

    public SoftwareMethod() {
        super("Software");
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}

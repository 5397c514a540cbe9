package com.qualevik.fido.client.sdk.pii;

import com.qualevik.fido.client.sdk.extension.ExtensionRegistry;

/**
 * Decides whether personal data in the response extensions is encrypted: only when the server has
 * configured its data encryption key chain (ADoS).
 */
public class PiiEncryptionPolicy {

    public static boolean isEnabled(ExtensionRegistry settings) {
        return settings.getStringOrDefault("com.qualevik.sdk.ados.decChain", null) != null;
    }
}

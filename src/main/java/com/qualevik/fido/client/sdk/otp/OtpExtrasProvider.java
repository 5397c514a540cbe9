/*
 * Supplies the extension bundle for a UAF session. When the otpEnabled setting parses as true, it
 * returns a bundle holding a URL-safe Base64 encoding of an RSA public key; otherwise it returns
 * null. The key pair is stored in the SessionData singleton, so later calls reuse the stored pair
 * instead of generating a new one.
 */
package com.qualevik.fido.client.sdk.otp;

import android.os.Bundle;
import android.util.Base64;

import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.extension.ExtensionProvider;
import com.qualevik.fido.client.sdk.extension.ExtensionRegistry;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.uaf.intent.SessionData;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

public class OtpExtrasProvider implements ExtensionProvider {

    ExtensionRegistry extensionRegistry = SettingsHolder.getSettings();

    @Override
    public Bundle provideBundle(UafSession uafSession) {
        if (Boolean.parseBoolean(extensionRegistry.getStringOrDefault("com.qualevik.sdk.otpEnabled", "false"))) {
            Bundle bundle = new Bundle();
            try {
                String generateEncryptionKey = generateEncryptionKey();
                bundle.putString("com.qualevik.sdk.otpEncryptionKey", generateEncryptionKey);
                return bundle;
            } catch (Exception e) {
                // Any failure to generate or encode the key is rethrown unchecked, so the caller
                // gets an exception instead of a bundle without the key.
                throw new RuntimeException("Failed to generate confirmation OTP encryption key", e);
            }
        }
        return null;
    }

    private String generateEncryptionKey() throws Exception {
        KeyPair keyPair = SessionData.getInstance().getKeyPair();

        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A new 2048-bit pair is created only when no pair is stored yet.
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
            SessionData.getInstance().setKeyPair(keyPair);
        }

        // getEncoded returns the X.509 DER form of the public key. NO_WRAP keeps the Base64 text
        // on a single line.
        byte[] pubkeyBytes = keyPair.getPublic().getEncoded();
        String base64DERPubKey = Base64.encodeToString(pubkeyBytes, Base64.URL_SAFE | Base64.NO_WRAP);

        return base64DERPubKey;
    }
}

package com.qualevik.fido.client.sdk.extras;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.extension.ExtensionProvider;
import com.qualevik.fido.client.sdk.extension.ExtensionRegistry;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;

/**
 * Tells a server that configured its data encryption key chain (ADoS) which capture data
 * encryption mode the authenticators use: CDEM1.
 */
public class CdemExtensionProvider implements ExtensionProvider {

    private final ExtensionRegistry settings = SettingsHolder.getSettings();

    @Override
    public Bundle provideBundle(UafSession session) {
        if (settings.getStringOrDefault("com.qualevik.sdk.ados.decChain", null) == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("com.qualevik.capture.schemeId", "CDEM1");
        return bundle;
    }
}

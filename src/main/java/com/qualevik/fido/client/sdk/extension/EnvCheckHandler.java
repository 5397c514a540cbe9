/*
 * Adds an environment-check result to the extension bundle only when the shared settings enable
 * it. Settings are read once, when each instance is created.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.state.EnvironmentChecker;

public class EnvCheckHandler implements ExtensionProvider {
    ExtensionRegistry settings;

    {
        settings = SettingsHolder.getSettings();
    }

    @Override
    public Bundle provideBundle(UafSession session) {
        // The value is parsed with a default of "false", so a missing value or any value other
        // than "true" (in any letter case) returns null and adds nothing.
        if (Boolean.parseBoolean(settings.getStringOrDefault("com.qualevik.sdk.envCheck", "false"))) {
            Bundle b = new Bundle();
            String s = EnvironmentChecker.checkEnvironment();
            b.putString("com.qualevik.sdk.response.envCheck", s);
            return b;
        }
        return null;
    }
}

/*
 * Holds the single extension-settings object that handlers read. initialize refills that same
 * object from the current SDK request bundle and a set of custom extensions, so holders of earlier
 * references see the new values.
 */
package com.qualevik.fido.client.sdk.extension;

import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.model.Extension;

/**
 * Hold the Extension settings
 */

public class SettingsHolder {

    private static SettingsHolder instance = new SettingsHolder();

    private ExtensionRegistry settings;

    public static ExtensionRegistry getSettings() {
        return instance.settings;
    }

    private SettingsHolder() {
        settings = new ExtensionManager2();
    }

    /**
     * Order matters: reset clears the earlier state first, then the request bundle and custom
     * extensions are applied on top of it.
     */
    public static void initialize(Extension[] customExtensions) {
        getSettings().reset();
        getSettings().setRequestBundle(SdkState.getInstance().getBundle());
        getSettings().setExtensions(customExtensions);
    }
}

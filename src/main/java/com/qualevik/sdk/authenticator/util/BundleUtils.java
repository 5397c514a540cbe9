package com.qualevik.sdk.authenticator.util;

import android.os.Bundle;

/**
 * Reads option values that usually arrive as strings. A null bundle or a missing key gives the
 * default.
 */
public class BundleUtils {

    public static String getString(Bundle bundle, String key, String defaultValue) {
        Object value = bundle == null ? null : bundle.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public static int getInt(Bundle bundle, String key, int defaultValue) {
        String value = getString(bundle, key, null);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        String value = getString(bundle, key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}

package com.qualevik.sdk.crypto.security;

import android.os.Build;

/**
 * What the platform offers the crypto SDK, by API level.
 */
public class PlatformCapabilities {

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** The Android key store with KeyGenParameterSpec came with API 23. */
    public static boolean isKeyStoreApiSupported() {
        return isMarshmallowOrAbove();
    }
}

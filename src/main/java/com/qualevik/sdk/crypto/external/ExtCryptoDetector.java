package com.qualevik.sdk.crypto.external;

import java.io.File;

/**
 * Tells whether the external TEE can be used: its library is part of the app and the device has a
 * TEE driver (a GlobalPlatform or QSEE device node).
 */
public class ExtCryptoDetector {

    public static boolean isExtTeeAvailable() {
        try {
            Class.forName("com.hypr.crypto.Trust");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return new File("/dev/tee0").exists() || new File("/dev/qseecom").exists();
    }
}

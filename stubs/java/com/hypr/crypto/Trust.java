/*
 * Device stand-in: the external TEE library (not served). This device has no TEE: Trust.install reports
 * an install error, so the SDK uses its other security methods. Only the members the SDK calls.
 */
package com.hypr.crypto;

import android.content.Context;

public class Trust {

    public static void install(Context context, InstallListener listener) {
        listener.onInstallError("No trusted execution environment on this device", null);
    }
}

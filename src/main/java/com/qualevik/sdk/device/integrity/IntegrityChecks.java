package com.qualevik.sdk.device.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import com.scottyab.rootbeer.RootBeer;

/**
 * Checks of the device and the app's own integrity.
 */
public class IntegrityChecks {

    /**
     * RootBeer's checks that need no context: test keys, su and Magisk binaries, dangerous
     * properties and system paths mounted writable.
     */
    public static boolean isDeviceRooted() {
        RootBeer rootBeer = new RootBeer(null);
        return rootBeer.detectTestKeys() || rootBeer.checkForSuBinary() || rootBeer.checkForMagiskBinary()
                || rootBeer.checkSuExists() || rootBeer.checkForDangerousProps() || rootBeer.checkForRWPaths();
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isBeingDebugged(Context context) {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }
}

/*
 * Keeps one shared handle to the external trust library's command interface and records whether
 * its install was started and whether it succeeded. initialize sets the started flag, reads the
 * debug flag, then calls Trust.install. On success the listener stores the interface and sets
 * initialized before the callback receives null; an install error or a thrown exception reaches
 * the callback as CryptoImplementationNotAvailableException. The TEE storage and keystore classes
 * check both flags, then issue their trust commands through getTrustCommands.
 */
package com.qualevik.sdk.crypto.external;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.CryptoSdk;
import com.qualevik.sdk.crypto.exception.CryptoImplementationNotAvailableException;
import com.hypr.crypto.InstallListener;
import com.hypr.crypto.Trust;
import com.hypr.crypto.TrustCommandInterface;

/**
 * Provides access to TEE functionality using the external crypto library
 *
 */
public class ExternalCryptoManager {

    private static ExternalCryptoManager instance = new ExternalCryptoManager();

    private TrustCommandInterface trustCommands;

    private boolean initialized;
    private boolean initStarted;
    private boolean debugEnabled;

    public static String logTag = "SdkExtCrypto";
    public static String debugBundleKey = "extCryptoLog";

    public static ExternalCryptoManager getInstance() {
        return instance;
    }

    private ExternalCryptoManager() {
    }

    /**
     * Null until the install listener has reported completion.
     */
    public TrustCommandInterface getTrustCommands() {
        return trustCommands;
    }

    private void debugLog(String message) {
        if(debugEnabled) Log.d(logTag, message);
    }

    public void initialize(Context context, Bundle bundle, final CryptoSdk.IInitializeCallback callback) {
        // Set before installing, so callers can tell a missing initialize call apart from a failed
        // install, which leaves initialized false.
        initStarted = true;

        if(bundle != null) {
            // With a null bundle, any earlier debug setting is kept.
            debugEnabled = bundle.getBoolean(debugBundleKey, false);
        }

        debugLog("Attempt to initialize external crypto library");

        try {
            Trust.install(context, new InstallListener() {
                @Override
                public void onInstallComplete(TrustCommandInterface trustCommands) {
                    debugLog("Crypto initialize");
                    ExternalCryptoManager.this.trustCommands = trustCommands;
                    // Set only after trustCommands is stored, so a true flag means
                    // getTrustCommands returns the installed interface.
                    ExternalCryptoManager.this.initialized = true;

                    callback.onInitializeComplete(null);
                }

                @Override
                public void onInstallError(String message, Throwable throwable) {
                    callback.onInitializeComplete(new CryptoImplementationNotAvailableException("Failed to intialize external crypto framework: " + message, throwable));
                }
            });
        } catch (Throwable e) {
            callback.onInitializeComplete(new CryptoImplementationNotAvailableException("Exception while intializing external crypto framework: " + e.getMessage(), e));
        }
    }

    public boolean isInitStarted() {
        return initStarted;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }
}

package com.qualevik.sdk.device.authenticator;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import java.security.Signature;

/**
 * The platform fingerprint service (FingerprintManager) behind the SDK's own capture screen. Each
 * unrecognised finger counts an attempt; with a maximum set, reaching it ends the authentication
 * with the platform's lockout error (7).
 */
@SuppressWarnings("deprecation")
public class Authenticator {

    protected static final int ERROR_LOCKOUT = 7;

    protected final Context context;
    protected AuthenticationListener listener;
    protected CancellationSignal cancellationSignal;
    private int maxAttempts;
    protected int attempts;

    protected Authenticator(Context context) {
        this.context = context;
    }

    private FingerprintManager fingerprintManager() {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean isSupported() {
        FingerprintManager manager = fingerprintManager();
        return manager != null && manager.isHardwareDetected();
    }

    public boolean hasRegisteredBiometrics() {
        return isSupported() && fingerprintManager().hasEnrolledFingerprints();
    }

    /** The platform API used: "fingerprint" or "biometric". */
    public String getApi() {
        return "fingerprint";
    }

    /** True when the platform shows its own prompt. */
    public boolean requiresSystemUi() {
        return false;
    }

    /** True when the authenticator shows its own UI, so the capture fragment shows none. */
    public boolean hasOwnUi() {
        return false;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void setAuthenticationListener(AuthenticationListener listener) {
        this.listener = listener;
    }

    /**
     * Starts listening for a finger. The signature, if any, is unlocked by the finger.
     *
     * @param prompt title, subtitle and description for a system prompt
     */
    public void authenticate(Signature signature, Bundle prompt) {
        attempts = 0;
        cancellationSignal = new CancellationSignal();
        fingerprintManager().authenticate(signature == null ? null : new FingerprintManager.CryptoObject(signature),
                cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence message) {
                        notifyError(errorCode, message);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence message) {
                        if (listener != null) listener.onAuthenticationInfo(helpCode, message);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        notifySucceeded();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        notifyFailed();
                    }
                }, new Handler(Looper.getMainLooper()));
    }

    /** Authenticates without listening for events, as a key-unlocking step. */
    public void startAuthentication(Signature signature) {
        authenticate(signature, null);
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /** The user cancelled: stops listening and reports the platform's user-cancel error (10). */
    public void cancelByUser() {
        cancel();
        notifyError(10, null);
    }

    protected void notifySucceeded() {
        cancellationSignal = null;
        if (listener != null) listener.onAuthenticationSucceeded();
    }

    protected void notifyFailed() {
        attempts++;
        if (listener != null) listener.onAuthenticationFailed(attempts);
        if (maxAttempts > 0 && attempts >= maxAttempts) {
            cancel();
            notifyError(ERROR_LOCKOUT, null);
        }
    }

    protected void notifyError(int errorCode, CharSequence message) {
        cancellationSignal = null;
        if (listener != null) listener.onAuthenticationError(errorCode, message);
    }
}

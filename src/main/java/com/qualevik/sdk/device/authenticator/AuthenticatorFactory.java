package com.qualevik.sdk.device.authenticator;

import android.content.Context;
import android.os.Build;

import com.qualevik.sdk.device.IXAFactor;

/**
 * Makes the platform authenticator for the IXAFactor options: the system's BiometricPrompt when
 * OPTION_ENABLE_BIOMETRICS_API is set on Android P and above, else FingerprintManager with the
 * SDK's own capture screen. Null where the device has no fingerprint service.
 */
public class AuthenticatorFactory {

    public static Authenticator createAuthenticator(Context context, int options) {
        if (context == null || context.getSystemService(Context.FINGERPRINT_SERVICE) == null) {
            return null;
        }
        if ((options & IXAFactor.OPTION_ENABLE_BIOMETRICS_API) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new BiometricPromptAuthenticator(context);
        }
        return new Authenticator(context);
    }
}

/*
 * Shows the system biometric dialog through BiometricPrompt and routes its outcomes into the
 * Authenticator base class's notify methods and listener. A caller runs authenticate, which sets
 * up the dialog text, the cancel button and the callbacks. An optional Signature is handed over in
 * a CryptoObject. The dialog's own UI replaces the SDK capture screen, as the overrides declare.
 * The class uses API 28 calls such as getMainExecutor and BiometricPrompt.
 */
package com.qualevik.sdk.device.authenticator;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.qualevik.sdk.device.R;

import java.security.Signature;

/**
 * The system's BiometricPrompt (Android P and above), which shows its own UI.
 */
public class BiometricPromptAuthenticator extends Authenticator {

    BiometricPromptAuthenticator(Context context) {
        super(context);
    }

    @Override
    public String getApi() {
        return "biometric";
    }

    @Override
    public boolean requiresSystemUi() {
        return true;
    }

    @Override
    public boolean hasOwnUi() {
        return true;
    }

    @Override
    public void authenticate(Signature signature, Bundle prompt) {
        // Each prompt starts a fresh count of failed attempts in the inherited counter.
        attempts = 0;
        // A null prompt bundle acts as an empty one, so the title falls back to the
        // fingerprint_title resource and no subtitle or description is set.
        Bundle text = prompt == null ? new Bundle() : prompt;
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context)
                .setTitle(text.getString("title", context.getString(R.string.fingerprint_title)))
                .setNegativeButton(context.getString(android.R.string.cancel), context.getMainExecutor(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pressing the dialog's cancel button is reported as a cancel by
                                // the user, not as an authentication error.
                                cancelByUser();
                            }
                        });
        if (text.getString("subtitle") != null) builder.setSubtitle(text.getString("subtitle"));
        if (text.getString("description") != null) builder.setDescription(text.getString("description"));
        // A new signal is stored in the inherited field for each prompt, so it refers to the
        // dialog now showing.
        cancellationSignal = new CancellationSignal();
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence message) {
                notifyError(errorCode, message);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence message) {
                // Help hints go straight to the listener and are dropped when none is set.
                if (listener != null) listener.onAuthenticationInfo(helpCode, message);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                notifySucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                notifyFailed();
            }
        };
        // Without a signature, success only proves the user. With one, the CryptoObject ties the
        // Signature to this authentication, so it can be used once the callback reports success.
        if (signature == null) {
            builder.build().authenticate(cancellationSignal, context.getMainExecutor(), callback);
        } else {
            builder.build().authenticate(new BiometricPrompt.CryptoObject(signature), cancellationSignal, context.getMainExecutor(), callback);
        }
    }
}

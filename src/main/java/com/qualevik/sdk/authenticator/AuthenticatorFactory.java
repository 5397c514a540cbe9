/*
 * Looks up authenticators by factor in AuthenticatorRegistry, returning them only when they report
 * support, and builds lists of the supported factors for standard and ADoS authenticators.
 * resetSupportedAuthenticators uses those lists: it first clears persisted extension preferences,
 * then resets every supported ADoS authenticator, followed by every supported standard one.
 */
package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.qualevik.sdk.authenticator.util.AuthenticatorRegistry;

import java.util.ArrayList;
import java.util.List;

public class AuthenticatorFactory {

    /**
     * Gets supported authenticator for the specified biometric factor
     *
     * @return  supported authenticator for the specified biometric factor
     */
    public static Authenticator getAuthenticator(Authenticator.Factor factor) {
        // A registry entry whose isSupported returns false is hidden the same way as a missing
        // one, by returning null.
        Authenticator authenticator = AuthenticatorRegistry.getInstance().getAuthenticator(factor);
        if(authenticator != null && authenticator.isSupported()) {
            return authenticator;
        } else {
            return null;
        }
    }

    /**
     * Gets list of supported Authenticator factors.
     *
     * @return list of supported Authenticator factors.
     */
    public static List<Authenticator.Factor> getSupportedAuthenticators() {
        List<Authenticator.Factor> supportedAuthenticators = new ArrayList<>();
        // Walks Factor in declaration order, so the list keeps that order; for example, with only
        // PASSCODE and FINGERPRINT supported, the result is [PASSCODE, FINGERPRINT].
        for(Authenticator.Factor factor : Authenticator.Factor.values()) {
            addIfSupported(supportedAuthenticators, factor);
        }

        // A new ArrayList is built on each call, so callers may change it without affecting later
        // results.
        return supportedAuthenticators;
    }

    /**
     * Clears the persisted extension preferences and resets all supported authenticators.
     *
     * @param context the Context
     */
    public static void resetSupportedAuthenticators(Context context) throws Exception {

        // Clear preferences
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // Only preference keys beginning with "extensions." are removed; commit writes the removal
        // synchronously before the resets below run.
        for(String key : sharedPreferences.getAll().keySet()) {
            if (key.startsWith("extensions.")) {
                sharedPreferencesEditor.remove(key);
            }
        }
        sharedPreferencesEditor.commit();

        // Get ados authenticators
        final List<Authenticator.Factor> supportedAdosAuthenticators = getSupportedAdosAuthenticators();
        // ADoS authenticators are reset before standard ones. A reset that throws is logged and
        // the loop goes on, so one failing authenticator neither stops the rest nor reaches the
        // caller.
        if (supportedAdosAuthenticators.size() > 0) {
            for (Authenticator.Factor key : supportedAdosAuthenticators) {
                AdosAuthenticator authenticator = getAdosAuthenticator(key);
                try {
                    authenticator.reset();
                } catch (Exception e) {
                    Log.w("ACME", "Failed to reset "+key+" ADoS authenticator. Message: "+e.getMessage());
                }
            }
        }

        // Get authenticators
        final List<Authenticator.Factor> supportedAuthenticators = getSupportedAuthenticators();
        if (supportedAuthenticators.size() > 0) {
            for (Authenticator.Factor key : supportedAuthenticators) {
                Authenticator authenticator = getAuthenticator(key);
                try {
                    authenticator.reset();
                } catch (Exception e) {
                    Log.w("ACME", "Failed to reset "+key+" authenticator. Message: "+e.getMessage());
                }
            }
        }
    }

    /**
     * Gets supported ADoS authenticator for the specified ADoS authenticator factor
     *
     * @return  supported authenticator for the specified biometric factor
     */
    public static AdosAuthenticator getAdosAuthenticator(Authenticator.Factor factor) {
        // Same filtering as getAuthenticator, applied to the registry's ADoS entries.
        AdosAuthenticator authenticator = AuthenticatorRegistry.getInstance().getAdosAuthenticator(factor);
        if(authenticator != null && authenticator.isSupported()) {
            return authenticator;
        } else {
            return null;
        }
    }

    /**
     * Gets list of supported ADoS Authenticator factors
     *
     * @return list of supported ADoS Authenticator factors.
     */
    public static List<Authenticator.Factor> getSupportedAdosAuthenticators() {
        List<Authenticator.Factor> supportedAuthenticators = new ArrayList<>();
        for(Authenticator.Factor factor : Authenticator.Factor.values()) {
            addIfAdosSupported(supportedAuthenticators, factor);
        }

        return supportedAuthenticators;
    }

    /**
     * Adds the factor only when getAuthenticator returns non-null, that is, when the registry has
     * an entry that reports support.
     */
    private static void addIfSupported(List<Authenticator.Factor> supportedAuthenticators, Authenticator.Factor factor) {
        Authenticator authenticator = getAuthenticator(factor);
        if(authenticator != null) {
            supportedAuthenticators.add(factor);
        }
    }

    /**
     * ADoS counterpart of addIfSupported.
     */
    private static void addIfAdosSupported(List<Authenticator.Factor> supportedAuthenticators, Authenticator.Factor factor) {
        AdosAuthenticator authenticator = getAdosAuthenticator(factor);
        if(authenticator != null) {
            supportedAuthenticators.add(factor);
        }
    }
}

package com.qualevik.fido.client.sdk.otp;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualevik.fido.client.sdk.core.error.SdkState;

/**
 * Keeps the one-time password policy the server gave (JSON of the accepted MatchCriteria[][]),
 * for generating one-time passwords later.
 */
public class OtpPolicyStore {

    private static final String POLICY_KEY = "com.qualevik.sdk.ootpPolicy";

    public static String getPolicy() {
        return prefs().getString(POLICY_KEY, null);
    }

    static void setPolicy(String policy) {
        prefs().edit().putString(POLICY_KEY, policy).apply();
    }

    public static void clear() {
        prefs().edit().remove(POLICY_KEY).apply();
    }

    static SharedPreferences prefs() {
        return SdkState.getInstance().getContext().getSharedPreferences("com.qualevik.sdk.otp", Context.MODE_PRIVATE);
    }
}

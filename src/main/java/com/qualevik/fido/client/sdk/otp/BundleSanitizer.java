package com.qualevik.fido.client.sdk.otp;

import android.os.Bundle;

/**
 * Prepares the settings bundle given to an authenticator: the one-time password settings in it
 * are kept for generating one-time passwords, and the policy, which is the SDK's and not the
 * authenticator's, is taken out.
 */
public class BundleSanitizer {

    private static final String TIME_STEP = "ootpTimeStep";
    private static final String POLICY = "ootpPolicy";
    private static final String TIME_STEP_KEY = "com.qualevik.sdk.ootpTimeStep";

    /** The OTP authenticator's default time step, in seconds. */
    private static final int DEFAULT_TIME_STEP = 30;

    public static void sanitize(Bundle options) {
        String timeStep = options.getString(TIME_STEP);
        if (timeStep != null) {
            OtpPolicyStore.prefs().edit().putString(TIME_STEP_KEY, timeStep).apply();
        }
        String policy = options.getString(POLICY);
        if (policy != null) {
            OtpPolicyStore.setPolicy(policy);
            options.remove(POLICY);
        }
    }

    /**
     * @return the time step of one-time passwords, in seconds.
     */
    public static int getOtpTimeInterval() {
        String timeStep = OtpPolicyStore.prefs().getString(TIME_STEP_KEY, null);
        return timeStep == null ? DEFAULT_TIME_STEP : Integer.parseInt(timeStep.trim());
    }

    public static void clear() {
        OtpPolicyStore.prefs().edit().remove(TIME_STEP_KEY).apply();
    }
}

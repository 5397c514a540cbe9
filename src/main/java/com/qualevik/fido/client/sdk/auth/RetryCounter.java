/*
 * Tracks how many user authentication attempts remain. The limit is read lazily from the
 * "retriesRemaining" setting on the first getAttemptCount call. Later calls use the cached value.
 * reset decrements it unless the count is unknown. For example, a setting of "3" loads 3, and one
 * reset leaves 2.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;

public class RetryCounter implements AuthenticationTask {

    public static int UNKNOWN_RETRIES = -1;
    /**
     * Sentinel meaning the setting has not been read yet; it is replaced on the first
     * getAttemptCount call.
     */
    private static int NOT_LOADED = -2;

    // -2 unloaded remaining retries, -1 unknown retries, 0 no retries left, greater than 0 retries left
    private int retriesRemaining;

    public RetryCounter() {

        retriesRemaining = NOT_LOADED;
    }

    @Override
    public int getAttemptCount() {

        // Loaded once per instance, so a change to the setting after the first call has no effect.
        if (retriesRemaining == NOT_LOADED) {

            loadRetries();
        }

        return retriesRemaining;
    }

    @Override
    public void reset() {

        // Going through getAttemptCount makes reset load the setting first if needed. An unknown
        // count (-1) is never decremented.
        if (getAttemptCount() != UNKNOWN_RETRIES) {
            retriesRemaining--;
        }
    }

    /**
     * Protected so a subclass can take the count from another source. A missing setting and a
     * non-integer value both yield UNKNOWN_RETRIES.
     */
    protected void loadRetries() {

        String retriesRemainingText = SettingsHolder.getSettings().getStringOrDefault("com.qualevik.user.retriesRemaining", null);

        if (retriesRemainingText == null) {

            retriesRemaining = UNKNOWN_RETRIES;
        } else {

            // a value that is not an integer counts as unknown
            try {

                retriesRemaining = Integer.parseInt(retriesRemainingText);
            } catch (Exception e) {

                Logger.warn("User retries remaining is not an integer. Value: " + retriesRemainingText);

                retriesRemaining = UNKNOWN_RETRIES;
            }
        }
    }

}

/*
 * Caches the user's remaining retry count, which is read from the preference store on the first
 * getUserRetryAttempts call. Decrements change only the cached value in memory and are never
 * written back.
 */
package com.qualevik.fido.client.sdk.auth;

import fido.uaf.client.sdk.internal.logging.SdkLog;
import fido.uaf.client.sdk.internal.prefs.PreferenceStore;

/**
 * Provides access to the number of retry attempts remaining for the current user.
 */
public class UserAuthRetryAttemptManager implements RetryAttemptSource {

    public static int USER_RETRIES_REMAINING_NONE = -1;
    private static int RETRIES_NOT_LOADED = -2;
    /**
     * Once loaded, the field never returns to -2, so the store is read at most once per instance.
     */
    private int userRetriesRemaining = RETRIES_NOT_LOADED; // -1 = no data, -2 = not loaded yet

    @Override
    public void decrementUserRetryAttempts() {
        // The getter runs first to force the load; a value of -1 is left alone, but a stored 0
        // drops to -1 and from then on reads as none.
        if (getUserRetryAttempts() != USER_RETRIES_REMAINING_NONE) {
            userRetriesRemaining--;
        }
    }

    @Override
    public int getUserRetryAttempts() {

        if (userRetriesRemaining == RETRIES_NOT_LOADED) {
            setUserRetriesRemaining();
        }

        return userRetriesRemaining;
    }

    /*
    Reads the user's remaining retries from the stored settings.
     */
    protected void setUserRetriesRemaining() {

        String userRetries = PreferenceStore.getInstance().getString("com.qualevik.user.retriesRemaining", null);

        // A missing key and a non-integer string such as "abc" both give -1; negative stored
        // numbers are kept as parsed.
        if (userRetries == null) {
            userRetriesRemaining = USER_RETRIES_REMAINING_NONE;
        } else {

            try {
                userRetriesRemaining = Integer.parseInt(userRetries);
            } catch (Exception e) {
                SdkLog.log("User retries remaining is not an integer. Value: " + userRetries);
                userRetriesRemaining = USER_RETRIES_REMAINING_NONE;
            }
        }
    }

}

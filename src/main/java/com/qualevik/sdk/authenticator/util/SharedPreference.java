/*
 * Each method opens the app's default SharedPreferences for the given context and reads, writes or
 * removes one key.
 */
package com.qualevik.sdk.authenticator.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Counters and settings kept in the app's default shared preferences. Missing values read as 0 or
 * null.
 */
public class SharedPreference {

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key) {
        // A missing key reads as 0, the same as a stored 0.
        return preferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        // commit writes synchronously, so the value is saved before this method returns.
        preferences(context).edit().putInt(key, value).commit();
    }

    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    /**
     * After removal, getInt reads 0 and getString reads null again.
     */
    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).commit();
    }
}

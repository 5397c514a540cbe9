/*
 * Stores string values in the app's default shared preferences, adding a "_MID" suffix to each
 * key. These entries share the file with other preferences but can still be wiped together by
 * clearMids. Every method reads the context from SdkState, so SdkState must already hold a
 * context.
 */
package com.qualevik.fido.client.sdk.authenticator;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.qualevik.fido.client.sdk.core.error.SdkState;

import java.util.Map;

public class MidPreferenceStore implements KeyValueStore {

    @Override
    public void putValue(String key, String value) {

        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(SdkState.getInstance().getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key + "_MID", value);
        editor.apply();
    }

    @Override
    public String getValue(String key) {

        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(SdkState.getInstance().getContext());

        // Returns null when nothing was stored under this key.
        return prefs.getString(key + "_MID", null);
    }
    
    public static void clearMids() {

        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(SdkState.getInstance().getContext());

        Map<String, ?> allEntries = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        // Any key ending in "_MID" is removed, including one written outside this store.
        for(String key : allEntries.keySet()) {
            if (key.endsWith("_MID")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

}

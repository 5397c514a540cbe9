/*
 * Persists DEK-related values in the default SharedPreferences of the SDK context: the key bytes,
 * the encoded certificate chain, the key id and an index version. Each public save/load pair goes
 * through putString/readString, so every value is stored as a string. Byte values are wrapped as
 * URL-safe Base64. clearAll removes exactly these four entries and leaves the rest of the
 * preference file untouched.
 */
package com.qualevik.fido.client.sdk.ados;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.qualevik.fido.client.sdk.core.error.SdkState;

public class DekStore {

	public static void saveDek(byte[] dek) {
		putBytes(DEK_KEY, dek);
	}	
	
	public static byte[] loadDek() {
		return readBytes(DEK_KEY);
	}	
	
	public static void saveIdxVersion(String version) {
		putString(IDX_VERSION_KEY, version);
	}	
	
	public static String loadIdxVersion() {
		return readString(IDX_VERSION_KEY);
	}	
	
	public static void saveDecChain(String encDecChain) {
		putString(CHAIN_KEY, encDecChain);
	}	
	
	public static void saveDekId(String dekId) {
		putString(DEK_ID_KEY, dekId);
	}

	public static String loadDecChain() {
		return readString(CHAIN_KEY);
	}
	
	public static String loadDekId() {
		return readString(DEK_ID_KEY);
	}

	/**
	 * Encodes with URL_SAFE and NO_WRAP, so the stored string has no line breaks and readBytes
	 * must decode with URL_SAFE to match.
	 */
	private static void putBytes(String key, byte[] value) {
		String encVal = Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP);
		putString(key, encVal);
	}

	private static void putString(String key, String value) {
		// A null key is ignored silently. The key constants are never null, so this only matters
		// if they are changed.
		if (key == null) {
			return;
		}
		
		Context context = SdkState.getInstance().getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after a save sees the new value.
        editor.apply();
	}	

	private static byte[] readBytes(String key) {
		String str = readString(key);
		// Absent entries come back as null rather than an empty array.
		if (str == null) {
			return null;
		}
		
		return Base64.decode(str, Base64.URL_SAFE);
	}	
	
	private static String readString(String key) {
		Context context = SdkState.getInstance().getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, null);
	}	

	/**
	 * All four removals are batched into one editor, so they take effect together.
	 */
	public static void clearAll() {
		Context context = SdkState.getInstance().getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(DEK_KEY);
        editor.remove(CHAIN_KEY);
        editor.remove(DEK_ID_KEY);
        editor.remove(IDX_VERSION_KEY);
        editor.apply();
	}
	
	/**
	 * These names live in the app's shared default preference file, so they must not clash with
	 * keys used elsewhere. Static initialisers run before any static method, so declaring them
	 * last is fine.
	 */
	private static String DEK_KEY = "dek";
	private static String CHAIN_KEY = "decChain";
	private static String DEK_ID_KEY = "dekId";
	private static String IDX_VERSION_KEY = "idxVersion";
}

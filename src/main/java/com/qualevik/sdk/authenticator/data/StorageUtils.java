/*
 * Builds Storage adapters over SecureStorageFactory. It records, per enrolment key, which storage
 * type was used by writing that type into a shared default "Software" storage.
 * updateEnrolmentStorage writes the record and getEnrolmentStorage reads it to rebuild a matching
 * storage. Separately, it persists Bundles as string preferences named "prefix.key" and offers PNG
 * and Base64 helpers.
 */
package com.qualevik.sdk.authenticator.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.qualevik.sdk.authenticator.data.secure.SecureStorageAdapter;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Storage Util.
 */
public class StorageUtils {

    /**
     * Built on the first getDefaultStorage call and shared afterwards, so the context passed on
     * that first call is the one used to create it.
     */
    private static Storage defaultStorage = null;

    public static Storage getInstance(Context context, Bundle extensions) throws SecurityFactoryException {
        return new SecureStorageAdapter(SecureStorageFactory.getStorageInstance(context, extensions));
    }

    public static String getEnrolmentStorageType(Context context, String key) throws Exception {

        // The "-a006" suffix keeps the type record apart from other entries for the same key in
        // the default storage.
        String keyCompositeKey = key + "-a006";

        Storage defaultStorage = getDefaultStorage(context);

        String type = defaultStorage.read(keyCompositeKey);

        return type;
    }

    public static Storage getEnrolmentStorage(Context context, String key) throws Exception {

        String type = getEnrolmentStorageType(context, key);

        // Created with useSpecifiedKeyStore set, so the storage is requested for exactly the
        // recorded type.
        return createStorage(context, type, true);
    }

    public static Storage getDefaultStorage(Context context) throws SecurityFactoryException {
        if(defaultStorage == null) {
            defaultStorage = createStorage(context, null, true);
        }
        return defaultStorage;
    }

    public static void updateEnrolmentStorage(Context context, String key, String typesFromConfigFile) throws Exception {
        // Created without useSpecifiedKeyStore. What gets recorded is the type the resulting
        // storage reports through getType, not the config string itself.
        Storage keyStorage = createStorage(context, typesFromConfigFile, false);
        String keyCompositeKey = key + "-a006";
        String type = keyStorage.getType();

        Storage defaultStorage = getDefaultStorage(context);

        defaultStorage.write(keyCompositeKey, type);
    }

    private static Storage createStorage(Context context, String type, boolean specified) throws SecurityFactoryException {

        // A null type, as passed by getDefaultStorage or read back when nothing was recorded,
        // becomes "Software".
        if(type == null) {
            type = "Software";
        }

        Bundle properties = new Bundle();
        properties.putString("keyStoreOrder", type);
        if(specified) {
            properties.putBoolean("useSpecifiedKeyStore", true);
        }

        return getInstance(context, properties);
    }
    
    /*
     * Bundle persistence in the default shared preferences.
     */
    
    public static void setBundle(Context context, String prefix, Bundle data) {

		SharedPreferences oldPref = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = oldPref.edit();
		
		if(data != null) {	        
	        for(String key : data.keySet()) {
	        	String prefKey = prefix+"."+key;
	  			Object obj = data.get(key);
	  			// Every value is stored via String.valueOf, so an int 3 comes back from getBundle
	  			// as "3" and a null value as "null".
	  			editor.putString(prefKey, String.valueOf(obj));
	        }
		}
		
		editor.commit();
	}

	public static void clearKeysFromBundle(Context context, String prefix, String[] keys) {

		SharedPreferences perf = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = perf.edit();

		if (keys != null) {
			for (String key : keys) {
				editor.remove(prefix + "." + key);
			}
		}

		editor.commit();
	}

    public static Bundle getBundle(Context context, String prefix) {
    	
    	SharedPreferences oldPref = PreferenceManager.getDefaultSharedPreferences(context);

    	final Bundle extensions = new Bundle();
    	Map<String, ?> prefs = oldPref.getAll();
    	for(String key : prefs.keySet()) {
    		if(key.startsWith(prefix + ".")) {
    			// Drops the prefix and its dot, so with prefix "auth" the preference "auth.count"
    			// becomes bundle key "count".
    			extensions.putString(key.substring(prefix.length() + 1), oldPref.getString(key, ""));
    		}
    	}

    	return extensions; 
	}
    
	public static void removeBundle(Context context, String prefix) {
		SharedPreferences oldPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = oldPref.edit();
    	for(String key : oldPref.getAll().keySet()) {
    		if(key.startsWith(prefix + ".")) {
    			editor.remove(key);
    		}
    	}
    	// apply writes asynchronously, whereas setBundle and clearKeysFromBundle use a blocking
    	// commit.
    	editor.apply();
    }

    
    /*
     * Image Util Methods.
     */

    public static byte[] toPNG(Bitmap bitmap, int quality) {		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, and Android ignores the quality argument for this format.
		bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
		return bos.toByteArray();
	}

    /*
     * Converts any byte array to a Base64 encoded string.
     */
    public static String encode(byte[] bytes) {
        // NO_WRAP leaves out line breaks, and decode with DEFAULT accepts the result.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /*
     * Converts a Base64 encoded string to a byte array.
     */
    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }    
}

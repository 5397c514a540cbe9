package com.qualevik.sdk.crypto.reencrypt;

import android.content.Context;

/**
 * Removes the key files that earlier versions kept in the app's files ("s1.dat" to "s3.dat").
 */
public class LegacyKeyCleaner {

    public static void clean(Context context) {
        for (String name : new String[] {"s1.dat", "s2.dat", "s3.dat"}) {
            context.deleteFile(name);
        }
    }
}

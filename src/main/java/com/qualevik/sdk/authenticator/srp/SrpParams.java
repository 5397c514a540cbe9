/*
 * Reads SRP inputs. A missing mandatory key throws a RuntimeException naming it, and the hash code
 * maps H1 to SHA-256, H2 to SHA-512, and anything else or null to null.
 */
package com.qualevik.sdk.authenticator.srp;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.util.BundleUtils;

public class SrpParams {

    public static String getRequiredString(String name, Bundle params) {

        String value = BundleUtils.getString(params, name, null);
        if(value == null) {
            throw new RuntimeException("Missing mandatory SRP parameter, " + name + ".");
        }
        return value;
    }

    public static String getDigestAlgorithm(String hashParam) {

        if(hashParam == null) {
            return null;
        }
        switch (hashParam) {
            case "H1":
                return "SHA-256";
            case "H2":
                return "SHA-512";
            default:
                return null;
        }
    }
}

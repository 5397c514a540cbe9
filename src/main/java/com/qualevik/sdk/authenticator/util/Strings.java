package com.qualevik.sdk.authenticator.util;

/**
 * String helpers.
 */
public class Strings {

    /**
     * True when the token is one of the comma-separated entries of the list.
     */
    public static boolean isTokenInList(String list, String token) {
        if (list == null || token == null) {
            return false;
        }
        for (String entry : list.split(",")) {
            if (entry.trim().equals(token)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Computes a one-shot digest of a whole buffer with a named algorithm, throwing
 * NoSuchAlgorithmException for an unknown name.
 */
package com.qualevik.fido.client.sdk.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    public static byte[] digest2(byte[] buffer, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        return digest.digest(buffer);
    }

}

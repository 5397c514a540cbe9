/*
 * Static helpers for hashing, random bytes, and reading a public key from a JSON array of
 * base64url-encoded certificates. publicKeyFromCertChain relies on decodeBase64Chain for the
 * decoding.
 */
package com.qualevik.fido.client.sdk.crypto;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CryptoUtils {

    /**
     * Calculates SHA-256 hash.
     * 
     * @param tlvTag
     *            Not used at the moment.
     * @param data
     *            Data to be hashed.
     * @return SHA-256 hash of the data.
     * @throws GeneralSecurityException
     *             In case of errors.
     */
    public static byte[] sha256(short tlvTag, byte[] data) throws GeneralSecurityException {
        // tlvTag is ignored, and the whole array is hashed in one pass.
        return HashUtils.digest2(data, "SHA-256");
    }

    public static byte[] randomBytes(int size) throws GeneralSecurityException {
        byte[] bytes = new byte[size];
        // SHA1PRNG is requested by name, so a platform without it makes getInstance throw
        // NoSuchAlgorithmException.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[][] decodeBase64Chain(@NonNull String x5cJson) {
        String[] x5cStrings = new Gson().fromJson(x5cJson, String[].class);
        // The output array keeps the input order, one decoded byte array per string.
        byte[][] x5c = new byte[x5cStrings.length][];
        int i = 0;
        for (String x5cString : x5cStrings) {
            byte[] x5cBytes = UafMessageUtils.decodeBase64URL(x5cString);
            x5c[i++] = x5cBytes;
        }
        return x5c;
    }

    public static PublicKey publicKeyFromCertChain(@NonNull String x5cJson) throws Exception {
        byte[][] x5c = decodeBase64Chain(x5cJson);
        // Only the first entry is parsed for the key; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        InputStream in = new ByteArrayInputStream(x5c[0]);
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate)certFactory.generateCertificate(in);
        return cert.getPublicKey();
    }
}

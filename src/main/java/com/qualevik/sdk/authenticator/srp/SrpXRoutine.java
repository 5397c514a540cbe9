package com.qualevik.sdk.authenticator.srp;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.XRoutine;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Modified SRP-6a X value routine that includes the authentication identity (I):
 *
 * <p>X = H (s, H (I + ":" + p))
 */
public class SrpXRoutine implements XRoutine {

    /**
     * Computes the x value, evaluated from the following cryptographic hash function:
     *
     * <p>X = H (s, H (I + ":" + p))
     *
     * @param hashFunction The H one way cryptographic hash function to use. Must not be
     *                     {@code null}.
     * @param salt         The random salt s. Must not be {@code null}.
     * @param identity     The user identity bytes. Must not be {@code null}.
     * @param password     The user password bytes. Must not be {@code null}.
     */
    public BigInteger computeX(final MessageDigest hashFunction, final byte[] salt, final byte[] identity, final byte[] password) {
        // I, ':' and p are concatenated as bytes, e.g. identity "ab" and password "cd" give the
        // 5-byte buffer "ab:cd".
        final byte[] buf = new byte[identity.length + 1 + password.length];
        System.arraycopy(identity, 0, buf, 0, identity.length);
        buf[identity.length] = (byte)':';
        System.arraycopy(password, 0, buf, identity.length + 1, password.length);
        // digest(buf) resets the digest, so the updates below hash only s followed by the inner
        // hash.
        final byte[] innerHash = hashFunction.digest(buf);
        hashFunction.update(salt);
        hashFunction.update(innerHash);
        return BigIntegerUtils.bigIntegerFromBytes(hashFunction.digest());
    }
}

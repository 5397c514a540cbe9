/*
 * Encrypts and decrypts with AES/CBC/PKCS7Padding, framing the output as a fresh random 16-byte IV
 * followed by the cipher text; decrypt reads the IV back from the first 16 bytes. An optional
 * digest algorithm turns any key into an AES key by hashing the key's encoded bytes; when it is
 * null, the key passes through unchanged. The byte-array methods route through the stream methods,
 * which buffer the whole input and close both streams.
 */
package com.qualevik.sdk.crypto.cryptography;

import com.qualevik.sdk.crypto.Cryptography;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC data cipher. Its output is a random 16-byte IV followed by the cipher text. With a digest
 * algorithm set, the AES key is the digest of the given key's bytes; otherwise the key is used as
 * it is (a key store key, whose bytes may not be readable).
 */
public class DataCipher implements Cryptography {

    /**
     * PKCS7Padding is a name the BC provider resolves, and CryptoEnvironmentSetup adds that
     * provider when it is absent.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";

    /**
     * Must be the same for encrypt and decrypt, since a different digest derives a different key
     * and the decryption fails.
     */
    private String digestAlgorithm;

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    private SecretKey cipherKey(SecretKey key) throws Exception {
        if (digestAlgorithm == null) {
            return key;
        }
        // With SHA-256 the digest is 32 bytes, which gives an AES-256 key. The key's getEncoded
        // must return bytes here, so keys whose bytes are not readable need a null digest.
        return new SecretKeySpec(MessageDigest.getInstance(digestAlgorithm).digest(key.getEncoded()), "AES");
    }

    @Override
    public void encrypt(InputStream in, OutputStream out, SecretKey key) throws Exception {
        try {
            // A new IV on every call means that encrypting the same plaintext twice gives
            // different output.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey(key), new IvParameterSpec(iv));
            // The IV goes before the cipher text, and decrypt depends on that order. For example,
            // 20 plaintext bytes pad to 32, so the output is 48 bytes.
            out.write(iv);
            out.write(cipher.doFinal(readAll(in)));
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public void decrypt(InputStream in, OutputStream out, SecretKey key) throws Exception {
        try {
            byte[] data = readAll(in);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than 16 bytes fails here because the IV cannot be read. A 48-byte
            // input yields IV bytes 0 to 15 and 32 cipher bytes.
            cipher.init(Cipher.DECRYPT_MODE, cipherKey(key), new IvParameterSpec(data, 0, 16));
            out.write(cipher.doFinal(data, 16, data.length - 16));
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public byte[] encrypt(byte[] data, SecretKey key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encrypt(new ByteArrayInputStream(data), out, key);
        return out.toByteArray();
    }

    @Override
    public byte[] decrypt(byte[] data, SecretKey key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decrypt(new ByteArrayInputStream(data), out, key);
        return out.toByteArray();
    }

    /**
     * Package-visible so that AlgorithmCryptography can share it. It reads 4096-byte chunks until
     * the end of the stream, holds the whole input in memory, and does not close the stream.
     */
    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int count;
        while ((count = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        return buffer.toByteArray();
    }
}

/*
 * Runs a javax.crypto Cipher for the given algorithm string, passing no IV or other parameters.
 * The byte-array methods run a single doFinal. The stream methods read the whole input into
 * memory, run the same doFinal, write the result and close both streams.
 */
package com.qualevik.sdk.crypto.cryptography;

import com.qualevik.sdk.crypto.Cryptography;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Encrypts with the cipher that the given algorithm name selects, with the provider's defaults
 * for mode and padding.
 */
public class AlgorithmCryptography implements Cryptography {

    private final String algorithm;

    public AlgorithmCryptography(String algorithm) {
        this.algorithm = algorithm;
    }

    private byte[] run(int mode, byte[] data, SecretKey key) throws Exception {
        // A new Cipher is made on every call, and the only field is final, so one instance keeps
        // no state between calls.
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private void run(int mode, InputStream in, OutputStream out, SecretKey key) throws Exception {
        try {
            // Uses DataCipher's package-level readAll, which buffers the entire stream before the
            // cipher runs.
            out.write(run(mode, DataCipher.readAll(in), key));
        } finally {
            // Both streams are closed even when the cipher throws, so callers cannot reuse them
            // afterwards.
            in.close();
            out.close();
        }
    }

    @Override
    public void encrypt(InputStream in, OutputStream out, SecretKey key) throws Exception {
        run(Cipher.ENCRYPT_MODE, in, out, key);
    }

    @Override
    public void decrypt(InputStream in, OutputStream out, SecretKey key) throws Exception {
        run(Cipher.DECRYPT_MODE, in, out, key);
    }

    @Override
    public byte[] encrypt(byte[] data, SecretKey key) throws Exception {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    @Override
    public byte[] decrypt(byte[] data, SecretKey key) throws Exception {
        return run(Cipher.DECRYPT_MODE, data, key);
    }
}

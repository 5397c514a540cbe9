package com.qualevik.sdk.crypto;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.SecretKey;

/**
 * Symmetric encryption of streams and byte arrays with a given key.
 */
public interface Cryptography {

    void encrypt(InputStream in, OutputStream out, SecretKey key) throws Exception;

    void decrypt(InputStream in, OutputStream out, SecretKey key) throws Exception;

    byte[] encrypt(byte[] data, SecretKey key) throws Exception;

    byte[] decrypt(byte[] data, SecretKey key) throws Exception;
}

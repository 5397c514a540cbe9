package com.qualevik.sdk.crypto;

/**
 * Named entries kept encrypted, and encryption of data with the storage's key.
 */
public interface SecureStorage {

    byte[] read(String name) throws Exception;

    void write(String name, byte[] raw) throws Exception;

    boolean remove(String name) throws Exception;

    boolean exists(String name) throws Exception;

    String getType();

    byte[] encrypt(byte[] data) throws Exception;

    byte[] decrypt(byte[] data) throws Exception;
}

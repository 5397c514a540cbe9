/*
 * Key operations addressed by alias. Callers create a key pair or a secret key under an alias,
 * then sign, verify, encrypt or decrypt with it, read its public key, date, signature object or
 * attestation data, and remove it. Every method except getType takes the alias and declares
 * Exception. getType takes no alias and reports which kind of store this is.
 */
package com.qualevik.sdk.crypto;

import android.os.Bundle;

import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;

import javax.crypto.SecretKey;

/**
 * A store of named keys: key pairs that sign and encrypt, and secret keys.
 */
public interface SecureKeyStore {

    void createKeyPair(String alias, Bundle args) throws Exception;

    void createSecretKey(String alias, Bundle args) throws Exception;

    byte[] decrypt(String alias, byte[] cipherBytes) throws Exception;

    byte[] encrypt(String alias, byte[] plainBytes) throws Exception;

    Date getDate(String alias) throws Exception;

    String getKeyAttestationData(String alias) throws Exception;

    PublicKey getPublicKey(String alias) throws Exception;

    SecretKey getSecretKey(String alias) throws Exception;

    Signature getSignature(String alias) throws Exception;

    boolean hasKey(String alias) throws Exception;

    boolean isStoredInHardware(String alias) throws Exception;

    boolean removeKey(String alias) throws Exception;

    byte[] sign(String alias, byte[] data) throws Exception;

    boolean verify(String alias, byte[] data, byte[] signature) throws Exception;

    String getType();
}

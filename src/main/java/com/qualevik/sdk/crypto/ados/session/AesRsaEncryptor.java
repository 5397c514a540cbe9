package com.qualevik.sdk.crypto.ados.session;

import com.qualevik.sdk.crypto.ados.EncryptionParams;
import com.qualevik.sdk.crypto.ados.EncryptionResult;
import com.qualevik.sdk.crypto.ados.Encryptor;
import com.qualevik.sdk.crypto.ados.PkEncryptionParams;
import com.qualevik.sdk.crypto.ados.SecureMessageData;
import com.qualevik.sdk.crypto.ados.SessionKeyEncryptionResult;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encryptor using AES to encrypt data and RSA to wrap the AES session key. The encryptor should only be used once, because the session key
 * and its wrapped form are not regenerated if it is.
 */
public class AesRsaEncryptor implements Encryptor {

    private byte[] wrappedKey;
    private PkEncryptionParams params;
    private SecureRandom random;
    private SecretKey sessionKey;

    @Override
    public void init(EncryptionParams params) {

        if (!(params instanceof PkEncryptionParams)) {
            throw new IllegalArgumentException("params illegal type. Expected: " + PkEncryptionParams.class.getName() + ". Received: " + params.getClass().getName());
        }
        setParams((PkEncryptionParams)params);
    }

    public void setParams(PkEncryptionParams params) {
        this.params = params;
    }

    /**
     * Encrypt given data with a session key and wrap the session key with the provided public key
     *
     * @param data data to protect
     * @return an result object which holds the protected CEK and the encrypted data
     */
    @Override
    public EncryptionResult encrypt(byte[] data) {

        byte[] dataToEncrypt = params.getNonce() != null ? new SecureMessageData(data, params).getEncoded() : data;

        // generate session key used to encrypt data
        final SecretKey key = generateSessionKey();

        // encrypt data
        CipherOutput cipherOutput = encryptContent(dataToEncrypt, params.getIv());

        // wrap session key with public key of recipient
        byte[] wrappedSessionKey = wrapKey(key, params.getPublicKey());

        return new SessionKeyEncryptionResult(cipherOutput.ciphertext, cipherOutput.iv, wrappedSessionKey);
    }

    protected SecretKey generateSessionKey() {
        if (sessionKey == null) {
            KeyGenerator aesKeyGen = null;
            try {
                aesKeyGen = KeyGenerator.getInstance("AES");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("AES algorithm not supported.", e);
            }
            aesKeyGen.init(256, getRandom());
            sessionKey = aesKeyGen.generateKey();
        }
        return sessionKey;
    }

    protected SecureRandom getRandom() {
        if (random == null) {
            random = new SecureRandom();
        }
        return random;
    }

    protected byte[] wrapKey(SecretKey sessionKey, PublicKey publicKey) {
        if (wrappedKey == null) {
            try {
                final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.WRAP_MODE, publicKey, getRandom());
                wrappedKey = cipher.wrap(sessionKey);
            } catch (Exception e) {
                throw new RuntimeException("Failed to wrap session key", e);
            }
        }
        return wrappedKey;
    }

    protected CipherOutput encryptContent(byte[] data, byte[] iv) {
        final byte[] ciphertext;
        final Cipher cipher;
        try {
            // encrypt data using session key
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            if (iv == null) {
                cipher.init(Cipher.ENCRYPT_MODE, sessionKey, getRandom());
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));
            }
            ciphertext = cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException("Failed to encrypt data", e);
        }

        CipherOutput output = new CipherOutput();
        output.ciphertext = ciphertext;
        output.iv = cipher.getIV();
        return output;
    }

    protected class CipherOutput {
        public byte[] iv;
        public byte[] ciphertext;
    }

    @Override
    public String getId() {
        return "CDEM1";
    }
}

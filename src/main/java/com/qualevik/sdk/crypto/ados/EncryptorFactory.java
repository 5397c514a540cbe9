package com.qualevik.sdk.crypto.ados;

import com.qualevik.sdk.crypto.ados.session.AesRsaEncryptor;

import java.security.NoSuchAlgorithmException;

/**
 * Factory for ADoS encryptors (currently only one: AES with RSA wrapped session key).
 */
public class EncryptorFactory {

    /**
     * Returns an encryptor for the given algorithm ID.
     * @param id    the algorithm ID for which to fetch an encryptor.
     * @return          the encryptor for the algorithm ID supplied.
     * @throws NoSuchAlgorithmException     if no encryptor exists for the given ID.
     */
    public static Encryptor getEncryptor(String id) throws NoSuchAlgorithmException {

        switch(id) {
            case "CDEM1":
                return new AesRsaEncryptor();
            default:
                throw new NoSuchAlgorithmException("Unrecognized algorithm ID: " + id);
        }
    }
}

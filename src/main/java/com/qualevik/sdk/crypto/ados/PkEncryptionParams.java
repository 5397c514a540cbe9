/*
 * Carries parameters for public-key encryption, adding a recipient public key and an IV to
 * BasicEncryptionParams. The key is fixed at construction; the IV starts null until setIv is
 * called.
 */
package com.qualevik.sdk.crypto.ados;

import androidx.annotation.NonNull;

import java.security.PublicKey;

public class PkEncryptionParams extends BasicEncryptionParams {

    private PublicKey publicKey;
    private byte[] iv;

    public PkEncryptionParams(int version, @NonNull byte[] data, @NonNull PublicKey publicKey) {
        super(version, data);
        this.publicKey = publicKey;
    }

    /**
     * Version and data are left to the parent's no-argument constructor.
     */
    public PkEncryptionParams(@NonNull PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}

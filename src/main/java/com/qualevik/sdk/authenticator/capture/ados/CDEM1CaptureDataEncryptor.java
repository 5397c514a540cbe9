/*
 * Encrypts captured authenticator data under the CDEM1 scheme and stores the results in a bundle
 * as URL-safe, unwrapped Base64. The RSA public key comes from X.509 bytes under "dek" in the
 * input bundle, and the IV comes from "ados.iv". The encryptor and its parameters are built on
 * first use and reused, with the IV set again on every call. The variant that takes verify-only
 * data also encrypts that data with the IV returned for the capture data and stores it under
 * "capture.data.verify".
 */
package com.qualevik.sdk.authenticator.capture.ados;

import android.os.Bundle;
import android.util.Base64;

import com.qualevik.sdk.crypto.ados.Encryptor;
import com.qualevik.sdk.crypto.ados.EncryptorFactory;
import com.qualevik.sdk.crypto.ados.PkEncryptionParams;
import com.qualevik.sdk.crypto.ados.SessionKeyEncryptionResult;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

public class CDEM1CaptureDataEncryptor implements CaptureDataEncryptor {

    private Encryptor encryptor;
    private PkEncryptionParams encryptionParams;
    /**
     * Incremented only when the encryptor is first created, which happens once per instance, so
     * the parameters receive 0.
     */
    private int sessionCounter;

    public CDEM1CaptureDataEncryptor() {
    }

    @Override
    public void encryptCaptureData(byte[] data, Bundle m00out, Bundle captureBundle) throws Exception {
        encryptToBundle(data, m00out, captureBundle);
    }

    @Override
    public void encryptCaptureData(byte[] data, byte[] verifyOnlyData, Bundle mzero2Out, Bundle zeroFactorBundle) throws Exception {
        SessionKeyEncryptionResult captureResult = encryptToBundle(data, mzero2Out, zeroFactorBundle);
        // Verify-only data is optional; when present it is encrypted with the capture result's IV,
        // not the bundle's "ados.iv".
        if (verifyOnlyData != null) {
            SessionKeyEncryptionResult verifyResult = encryptSessionKey(verifyOnlyData, captureResult.getIv(), loadPublicKey(mzero2Out));
            zeroFactorBundle.putString("capture.data.verify", Base64.encodeToString(verifyResult.getEncryptedData(), Base64.NO_WRAP | Base64.URL_SAFE));
        }
    }

    private SessionKeyEncryptionResult encryptToBundle(byte[] data, Bundle mzero2Out, Bundle captureBundle) throws Exception {
        SessionKeyEncryptionResult captureResult = encryptSessionKey(data, mzero2Out.getByteArray("ados.iv"), loadPublicKey(mzero2Out));
        captureBundle.putString("capture.schemeId", "CDEM1");
        captureBundle.putString("capture.iv", Base64.encodeToString(captureResult.getIv(), Base64.NO_WRAP | Base64.URL_SAFE));
        captureBundle.putString("capture.data", Base64.encodeToString(captureResult.getEncryptedData(), Base64.NO_WRAP | Base64.URL_SAFE));
        captureBundle.putString("capture.cdek", Base64.encodeToString(captureResult.getWrappedSessionKey(), Base64.NO_WRAP | Base64.URL_SAFE));
        return captureResult;
    }

    private SessionKeyEncryptionResult encryptSessionKey(byte[] data, byte[] iv, PublicKey publicKey) throws Exception {
        // The public key is fixed by the first call, so later calls keep using it even if "dek"
        // changes, although loadPublicKey still runs each time.
        if (this.encryptor == null) {
            this.encryptor = EncryptorFactory.getEncryptor("CDEM1");
            this.encryptionParams = new PkEncryptionParams(sessionCounter++, randomBytes(8), publicKey);
        }

        // The IV must be set before init so each encryption uses the caller's IV.
        this.encryptionParams.setIv(iv);

        this.encryptor.init(this.encryptionParams);
        return (SessionKeyEncryptionResult) this.encryptor.encrypt(data);
    }

    private byte[] randomBytes(int size) throws GeneralSecurityException {
        // Uses the "SHA1PRNG" SecureRandom algorithm; the 8 bytes go into the encryption
        // parameters when they are first created.
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        byte[] bytes = new byte[size];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    /**
     * Throws when "dek" is missing or is not an X.509-encoded RSA public key, which aborts the
     * whole encryption call.
     */
    private PublicKey loadPublicKey(Bundle mzero2Out) throws Exception {
        byte[] dek = mzero2Out.getByteArray("dek");
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(new X509EncodedKeySpec(dek));
    }

}

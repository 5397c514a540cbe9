/*
 * Implements SecureKeyStore by passing key-pair generation, existence checks, public key lookup,
 * signing and deletion to ExternalCryptoFramework's trusted key manager, which addresses keys by
 * name. The constructor refuses to build unless the framework is initialized and reports the
 * device compatible, then fixes the algorithm and EC curve from the Bundle. buildParamSpec
 * combines those settings with a key name into the ParamSpec used for generation, public key
 * lookup and signing, so a key must be used with the settings it was made under. Secret keys,
 * encrypt, decrypt, getDate, getSignature and verify throw UnsupportedOperationException, and
 * attestation data is always null.
 */
package com.qualevik.sdk.crypto.keystore;

import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.exception.CryptoImplementationNotAvailableException;
import com.qualevik.sdk.crypto.exception.TrustedOperationException;
import com.qualevik.sdk.crypto.external.ExternalCryptoFramework;
import com.hypr.crypto.ParamSpec;
import com.hypr.crypto.ParamSpecEC;
import com.hypr.crypto.ParamSpecRSA;
import com.hypr.crypto.TrustedCommandException;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;

import javax.crypto.SecretKey;

/**
 *  An implementation of the {@link SecureKeyStore} that integrates with the TEE.
 */
public class TeeKeyStore implements SecureKeyStore {
    private String algorithm = "EC";
    /**
     * Curve id 1 is what curveToId gives for secp256r1, so the defaults match an EC secp256r1
     * Bundle.
     */
    private int curveId = 1;
    /**
     * Gates logDebug; set once in applyBundle.
     */
    private boolean loggingEnabled;

    /**
     * Initialization is checked before compatibility, so an uninitialized framework always reports
     * that cause first.
     */
    public TeeKeyStore(Bundle args) throws CryptoImplementationNotAvailableException, NoSuchAlgorithmException {

        if (!ExternalCryptoFramework.getInstance().isInitialized()) {
            throw new CryptoImplementationNotAvailableException("The external crypto Framework has not " +
                    "been initialized.");
        } else if (!ExternalCryptoFramework.getInstance().isDeviceCompatible()) {
            throw new CryptoImplementationNotAvailableException("This device is not compatible with the " +
                    "external crypto Framework.");
        }
        applyBundle(args);
    }

    /**
     * RSA always uses 2048 bits, since no size setting is read. EC uses the curveId chosen in
     * setAlgorithmAndCurve.
     */
    private ParamSpec buildParamSpec(String alias) throws NoSuchAlgorithmException {
        ParamSpec paramSpec;
        switch (algorithm) {
            case "RSA":
                paramSpec = new ParamSpecRSA(alias, 2048);
                break;
            case "EC":
                paramSpec = new ParamSpecEC(alias, curveId);
                break;
            default:
                throw new NoSuchAlgorithmException("Algorithm not supported: " + algorithm);
        }
        return paramSpec;
    }

    /**
     * Logging turns on when the framework has it on or the Bundle sets the logging property; the
     * Bundle can only enable it, never disable it. A null Bundle keeps EC with curve id 1.
     */
    protected void applyBundle(Bundle args) throws NoSuchAlgorithmException {
        this.loggingEnabled = ExternalCryptoFramework.getInstance().isLoggingEnabled();
        if (args != null) {
            if (!this.loggingEnabled) {
                this.loggingEnabled = args.getBoolean(ExternalCryptoFramework.LOGGING_PROPERTY, false);
            }
            setAlgorithmAndCurve(args.getString("key.property.algorithm", "EC"),
                    args.getString("key.property.curve", "secp256r1"));
        }
    }

    @Override
    public void createKeyPair(String keyname, Bundle args) throws Exception {
        logDebug("createKeyPair: keyname: " + keyname);

        // An existing key name is kept, so repeated calls never replace a key.
        if (hasKey(keyname)) {
            return;
        }

        logDebug("Keystore: Algorithm: " + algorithm);
        if (algorithm.equals("EC")) {
            logDebug("Curve: " + curveId);
        }

        // The pair is created and kept by the trusted key manager; nothing is returned here, and
        // later calls reach it by key name.
        ExternalCryptoFramework.getInstance().getTrustedKeyManager().generateKeyPair(buildParamSpec(keyname));
    }

    @Override
    public void createSecretKey(String alias, Bundle args) throws Exception {
        throw new UnsupportedOperationException("The external crypto library does not support the " +
                "SecureKeyStore.createSecretKey operation");
    }

    @Override
    public byte[] decrypt(String alias, byte[] cypherBytes) throws Exception {
        throw new UnsupportedOperationException("The external crypto library does not support " +
                "SecureKeyStore.decrypt operation");
    }

    @Override
    public byte[] encrypt(String alias, byte[] plainBytes) throws Exception {
        throw new UnsupportedOperationException("The external crypto library does not support the " +
                "SecureKeyStore.encrypt operation");
    }

    @Override
    public Date getDate(String alias) throws Exception {
        throw new UnsupportedOperationException("The external crypto library does not support the " +
                "SecureKeyStore.getDate operation");
    }

    @Override
    public String getKeyAttestationData(String alias) throws Exception {
        // No attestation chain is available from this store, so callers always get null.
        return null;
    }

    @Override
    public PublicKey getPublicKey(String keyname) throws Exception {
        logDebug("getPublicKey: keyname: " + keyname);

        PublicKey publicKey = null;
        // Only TrustedCommandException is logged and turned into null; a NoSuchAlgorithmException
        // from buildParamSpec still propagates.
        try {
            publicKey = ExternalCryptoFramework.getInstance().getTrustedKeyManager().getPublicKey(buildParamSpec(keyname));
        } catch (TrustedCommandException e) {
            logDebug("Failed to get TEE public key: " + e.getMessage());
        }
        return publicKey;
    }

    @Override
    public SecretKey getSecretKey(String alias) throws Exception {
        throw new UnsupportedOperationException("The external crypto library does not support the " +
                "SecureKeyStore.getSecretKey operation");
    }

    @Override
    public Signature getSignature(String keyname) throws Exception {
        throw new UnsupportedOperationException("The external crypto library does not support the " +
                "SecureKeyStore.getSignature operation");
    }

    @Override
    public boolean hasKey(String keyname) throws Exception {
        logDebug("hasKey: keyname: " + keyname);

        // Existence is checked by name alone, without the algorithm or curve settings.
        return ExternalCryptoFramework.getInstance().getTrustedKeyManager().exists(keyname);
    }

    @Override
    public boolean isStoredInHardware(String keyname) throws Exception {
        logDebug("isStoredInHardware: keyname: " + keyname);

        // A missing key throws TrustedOperationException rather than returning false; every
        // existing key reports true.
        if (!hasKey(keyname)) {
            throw new TrustedOperationException("Key not found: " + keyname);
        }
        return true;
    }

    @Override
    public boolean removeKey(String keyname) throws Exception {
        logDebug("removeKey: keyname: " + keyname);

        // Returns the manager's own result, with no existence check beforehand.
        return ExternalCryptoFramework.getInstance().getTrustedKeyManager().delete(keyname);
    }

    @Override
    public byte[] sign(String keyname, byte[] data) throws Exception {
        logDebug("sign: keyname: " + keyname);

        // Signing runs in the trusted key manager with a ParamSpec rebuilt from the current
        // settings, and its signature bytes are returned as given.
        return ExternalCryptoFramework.getInstance().getTrustedKeyManager().sign(buildParamSpec(keyname), data);
    }

    @Override
    public boolean verify(String keyname, byte[] data, byte[] signature) throws Exception {
        throw new UnsupportedOperationException("The external crypto library does not support the " +
                "SecureKeyStore.verify operation");
    }

    private void logDebug(String string) {
        if (loggingEnabled) {
            Log.d(ExternalCryptoFramework.LOG_TAG, string);
        }
    }

    private int curveToId(String curve) throws NoSuchAlgorithmException {
        // Only secp256r1 is known and maps to 1; any other name, such as secp384r1, throws.
        int curveId = 0;
        switch(curve) {
            case "secp256r1":
                curveId = 1;
                break;
            default:
                throw new NoSuchAlgorithmException("Unknown EC curve: " + curve);
        }
        return curveId;
    }

    private void setAlgorithmAndCurve(String algorithm, String curve) throws NoSuchAlgorithmException {
        // RSA leaves curveId unchanged and the curve argument is never checked. algorithm is
        // assigned only after validation, so a throw leaves the previous value in place.
        switch(algorithm) {
            case "RSA":
                break;
            case "EC":
                curveId = curveToId(curve);
                break;
            default:
                throw new NoSuchAlgorithmException("Algorithm not supported: " + algorithm);
        }
        this.algorithm = algorithm;
    }

    @Override
    public String getType() {
        // Always TEE, whatever the Bundle holds.
        return "TEE";
    }
}

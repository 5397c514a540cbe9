/*
 * Holds one shared set of crypto settings and device capability flags that the storage and cipher
 * factories read. initialize first clears every flag and applies the options bundle. When an
 * external TEE is detected and the keystore API is supported, it initializes the external crypto
 * manager first. In every case finishInitialize then tests hardware key support and key
 * attestation, removes legacy keys, and reports the result once through the callback. reset
 * removes cached key files and two preference entries from the device.
 */
package com.qualevik.sdk.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.qualevik.sdk.crypto.external.ExtCryptoDetector;
import com.qualevik.sdk.crypto.external.ExternalCryptoManager;
import com.qualevik.sdk.crypto.security.CryptoEnvironmentSetup;
import com.qualevik.sdk.crypto.security.PlatformCapabilities;
import com.qualevik.sdk.crypto.reencrypt.LegacyKeyCleaner;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

/**
 * Performs initialization of the crypto SDK.
 */
public class CryptoSdk {

    /**
     * Bundle keys that applyBundle reads; a key missing from the bundle leaves that setting at its
     * default.
     */
    private static String cipherAlgorithmKey = "cipherAlgorithm";
    private static String cipherKeyCachedKey = "cipherKeyCached";
    public static String DEFAULT_CIPHER_ALGORITHM = "AES";
    /**
     * Created eagerly, so every caller of getInstance shares the same flags and settings.
     */
    private static CryptoSdk instance = new CryptoSdk();

    private boolean initialized;
    private boolean hardwareOsKeysSupported;
    private boolean keyAttestationSupported;
    private boolean extCryptoSupported;
    private boolean cipherKeyCached = true;
    private String cipherAlgorithm = DEFAULT_CIPHER_ALGORITHM;


    /**
     * Receives null when initialization succeeds, otherwise the error from the external manager or
     * from the final checks.
     */
    public interface IInitializeCallback {
        void onInitializeComplete(final Throwable t);
    }


    private CryptoSdk() {
    }


    public static CryptoSdk getInstance() {
        return instance;
    }


    public void initialize(final Context context, final Bundle options,
                           final IInitializeCallback callback) {

        // Clearing the flags here keeps results from an earlier call out of this one, so a failed
        // re-initialization leaves isInitialized false.
        initialized = false;
        hardwareOsKeysSupported = false;
        keyAttestationSupported = false;
        extCryptoSupported = false;
        cipherKeyCached = true;
        cipherAlgorithm = DEFAULT_CIPHER_ALGORITHM;

        CryptoEnvironmentSetup.setup();
        // Runs after the reset, so a null bundle keeps the defaults set just above.
        applyBundle(options);

        boolean isExtTeeEnv = ExtCryptoDetector.isExtTeeAvailable();
        Log.d("DAON", "Ext TEE? " + isExtTeeEnv);

        // Both conditions must hold to take the external path; on either path the callback is
        // reached only through finishInitialize.
        if (isExtTeeEnv && PlatformCapabilities.isKeyStoreApiSupported()) {
            ExternalCryptoManager manager = ExternalCryptoManager.getInstance();
            manager.initialize(context, options, new IInitializeCallback() {
                @Override
                public void onInitializeComplete(final Throwable t) {
                    if (t != null) {
                        Log.e("DAON", "TEE crypto framework failed to initialize.", t);
                    }
                    // Supported if the external crypto manager has been initialized
                    extCryptoSupported = ExternalCryptoManager.getInstance().isInitialized();
                    finishInitialize(context, callback, t);
                }
            });
        } else {
            // On this path the callback runs synchronously, before initialize returns.
            finishInitialize(context, callback, null);
        }
    }


    /**
     * Performs final stages of initialization after any external crypto manager initialization.
     *
     * @param context Context to use
     * @param callback  Callback to invoke on completion
     * @param t Null for no error, otherwise the error encountered
     */
    private void finishInitialize(final Context context,
                                  final IInitializeCallback callback, final Throwable t) {

        // Only continue if no error encountered while initializing external crypto manager
        if (t == null) {
            // initialized is set before the legacy cleanup, so if clean throws, the SDK stays
            // marked initialized while the callback still receives that error.
            try {
                hardwareOsKeysSupported = checkHardwareOsKeysSupport();
                initialized = true;

                LegacyKeyCleaner.clean(context);
            } catch (Throwable t2) {
                // Returning here stops the callback from being called a second time below.
                callback.onInitializeComplete(t2);
                return;
            }
        }
        // If t is not null the checks above were skipped, so initialized and
        // hardwareOsKeysSupported stay false.
        callback.onInitializeComplete(t);
    }


    /**
     * Deletes matching files from the app's private file directory and removes two preference
     * entries. In-memory flags are left as they are.
     */
    public void reset(Context context) throws Exception {
        // Clean up old or cached data files
        String[] files = context.fileList();
        for (String fileName : files) {
            if (fileName.endsWith(".public") || fileName.endsWith(".private")) {
                context.deleteFile(fileName);
            }
            // A name ending in .dat cannot also end in .public or .private, so each file gets at
            // most one delete call.
            if (fileName.equals("s1.dat") || fileName.equals("s2.dat") || fileName.equals("s3.dat")) {
                context.deleteFile(fileName);
            }
        }

        // Clean up preference data
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("daon.cipher.2");
        editor.remove("revocation.check.time");
        // commit writes the removals synchronously before reset returns.
        editor.commit();
    }


    /**
     * @return True if the SDK has been initialized
     */
    public boolean isInitialized() {
        return initialized;
    }


    /**
     * @return True if hardware OS keys are supported by device
     */
    public boolean isHardwareOsKeysSupported() {
        return hardwareOsKeysSupported;
    }


    /**
     * @return True if external crypto implementation supported by device
     */
    public boolean isExtCryptoSupported() {
        return extCryptoSupported;
    }


    /**
     * Returns the cipher algorithm to use for all crypto.
     *
     * @return Cipher algorithm to use
     */
    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }


    /**
     * Returns whether key attestation is supported.
     *
     * @return True if supported
     */
    public boolean isKeyAttestationSupported() {
        return keyAttestationSupported;
    }


    /**
     * Keys are read one at a time; for example, a bundle holding only cipherAlgorithm keeps
     * cipherKeyCached at true.
     */
    private void applyBundle(final Bundle options) {
        if (options != null) {
            cipherAlgorithm = options.getString(cipherAlgorithmKey, DEFAULT_CIPHER_ALGORITHM);
            cipherKeyCached = options.getBoolean(cipherKeyCachedKey, true);
        }
    }


    public boolean isCipherKeyCached() {
        return cipherKeyCached;
    }


    /**
     * Tests support by generating a temporary EC P-256 key pair in AndroidKeyStore, asking whether
     * its private key is inside secure hardware, then deleting it. keyAttestationSupported is set
     * as a side effect.
     */
    private boolean checkHardwareOsKeysSupport() {

        boolean supported = false;

        if (PlatformCapabilities.isKeyStoreApiSupported()) {
            try {
                // A random alias keeps the test key apart from existing keystore entries, and it
                // is deleted by this alias below.
                String serverDataKey = UUID.randomUUID().toString();
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        serverDataKey,
                        KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(false);
                // An attestation challenge is requested only on Nougat or above.
                if (PlatformCapabilities.isNougatOrAbove()) {
                    Log.d("DAON", "Android N and above: Try key attestation");
                    builder.setAttestationChallenge(new byte[]{1,2,3,4,5,6,7,8});
                }
                keyPairGenerator.initialize(builder.build());

                KeyPair kp = null;
                try {
                    kp = keyPairGenerator.generateKeyPair();
                    if (PlatformCapabilities.isNougatOrAbove()) {
                        Log.d("DAON", "Android N and above: Key with attestation generated " +
                                "successfully. Attestation supported.");
                        // Attestation counts as supported only when key generation with the
                        // challenge succeeds.
                        keyAttestationSupported = true;
                    }
                } catch (Exception ex) {
                    Log.e("DAON", "Generate key exception", ex);

                    if (PlatformCapabilities.isNougatOrAbove()) {
                        Log.d("DAON", "Android N and above: Generate key with key attestation " +
                                "failed. Try without key attestation");
                        // Clears the challenge and uses a fresh generator, so the retry tests
                        // plain key generation without attestation.
                        builder.setAttestationChallenge(null);
                        try {
                            keyPairGenerator = KeyPairGenerator.getInstance(
                                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                            keyPairGenerator.initialize(builder.build());

                            kp = keyPairGenerator.generateKeyPair();

                        } catch (Exception ex2) {
                            Log.e("DAON", "Generate key without attestation exception", ex2);
                            throw ex2;
                        }
                        Log.d("DAON", "Android N and above: Key without attestation generated " +
                                "successfully. Attestation not supported.");
                    } else {
                        Log.e("DAON", "Throw exception");
                        // Below Nougat there is no retry, and the outer catch turns this exception
                        // into a false result.
                        throw ex;
                    }
                }

                KeyFactory keyFactory = KeyFactory.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                // kp cannot be null here, because every failed generation path throws.
                KeyInfo keyInfo = keyFactory.getKeySpec(kp.getPrivate(), KeyInfo.class);

                supported = keyInfo.isInsideSecureHardware();
                Log.d("DAON", "Asym key in hardware: " + supported);

                // Remove key
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // Removes the test key so the check leaves no entry in the keystore.
                keyStore.deleteEntry(serverDataKey);

            } catch (Exception ex) {
                Log.e("DAON", "Failed to check for hardware OS key support.", ex);
                supported = false;
            }
        }
        // Returns false without generating a key when the keystore API is not supported.
        return supported;
    }
}

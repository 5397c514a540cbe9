package com.qualevik.sdk.device;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;
import androidx.annotation.RequiresApi;
import android.util.Log;

import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.device.integrity.IntegrityChecks;
import com.qualevik.sdk.device.authenticator.Authenticator;
import com.qualevik.sdk.device.authenticator.AuthenticatorFactory;
import com.qualevik.sdk.device.util.DeviceInfo;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;

/**
 * This class implements methods to generate key pairs, sign data with the private key
 * and return the public key of that key pair.
 * Vendor plugins may extend it.
 */
public class IXAFactor implements IXAErrorCodes {

    /**
     * No options set; the default settings are used.
     */
    public static final int OPTION_DEFAULT = 0x00;
    /**
     * The vendor displays the authentication UI and unlocks the key pair.
     */
    public static final int OPTION_VENDOR_UI = 0x01;
    /**
     * Use this option to ensure that only a key-pair that already exists is available
     * and no new keys will be generated.
     */
    public static final int OPTION_ONLY_USE_EXISTING_KEYS = 0x02;
    /**
     * Use this option if the key needs to be authenticated. For example, it needs to be unlocked
     * either with a pin or biometrics.
     */
    public static final int OPTION_USER_AUTHENTICATION_REQUIRED = 0x04;
    /**
     * Use a CryptoObject for the signing operation.
     */
    public static final int OPTION_USE_CRYPTO_OBJECT = 0x08;
    /**
     * Use this option to have the key-pair invalidated if biometrics are subsequently enrolled.
     */
    public static final int OPTION_INVALIDATE_BY_ENROLLMENT = 0x40;
    /**
     * Enables alternate authentication.
     */
    public static final int OPTION_ENABLE_ALT_AUTH = 0x80;
    /**
     * Use this option to ensure the platform API is used whenever available.
     */
    public static final int OPTION_PLATFORM_API_ONLY = 0x20;
    /**
     * Use this option to indicate that ECDSA should be used for key generation.
     * Ensure use of this algorithm is supported on the targeted platforms.
     */
    public static final int OPTION_ALGORITHM_ECDSA = 0x10;    // ECDSA is an alternative to RSA
    /**
     * Option for the OS BiometricPrompt API to be enabled
     */
    public static final int OPTION_ENABLE_BIOMETRICS_API = 0x100;

    Context context;
    private String keyName;
    private int options;
    private boolean newKeys = false;
    private byte[] challenge;
    protected Signature signature;
    protected SecureKeyStore keystore;

    /**
     * Creates an instance for the named key store that only uses existing keys.
     *
     * @param context The application context.
     * @param name The name of the key store to be used (if name is empty the default key store is used).
     */
    IXAFactor(Context context, String name) throws Exception {
        // Passes a null key name with only-existing-keys, so no key is created and
        // checkAndPrintKeys does not run. The static hasKey and deleteKeys helpers rely on this so
        // they cannot create or prune keys.
        this(context, null, name, OPTION_ONLY_USE_EXISTING_KEYS);
    }

    /**
     * Constructor for the IXAFactor class.
     *
     * @param context The context of the application.
     * @param keyName The name of the key pair for this instance to use.
     * @param name The name of the key store to be used (if name is empty the default key store is used).
     */
    public IXAFactor(Context context, String keyName, String name) throws Exception {
        this(context, keyName, name, 0);
    }

    /**
     * Constructor for the IXAFactor class. Use this to provide options for the class.
     *
     * @param context The context of the application.
     * @param keyName The name of the key pair for this instance to use.
     * @param name The name of the key store to be used (if name is empty the default key store is used).
     * @param options Requirements for the key pair see the IXAFactor.OPTION_*
     */
    public IXAFactor(Context context, String keyName, String name, int options) throws Exception {
        this(context, keyName, name, options, null);
    }

    /**
     * Constructor for the IXAFactor class. Use this to provide options for the class.
     *
     * @param context The context of the application.
     * @param keyName The name of the key pair for this instance to use.
     * @param name The name of the key store to be used (if name is empty the default key store is used).
     * @param options Requirements for the key pair see the IXAFactor.OPTION_*
     * @param parameters Parameters for the secure key store
     */
    public IXAFactor(Context context, String keyName, String name, int options, Bundle parameters) throws Exception {
        this.context = context;
        this.keyName = keyName;
        this.options = options;

        // Only the ECDSA bit picks the algorithm, and every other value gives RSA. For example,
        // options 0x14 gives "EC" with user authentication required, and options 0x04 gives "RSA"
        // with user authentication required.
        String algorithm = (options & OPTION_ALGORITHM_ECDSA) != 0 ? "EC" : "RSA";
        boolean userAuthenticationRequired = (options & OPTION_USER_AUTHENTICATION_REQUIRED) != 0;
        boolean invalidateByEnrollment = (options & OPTION_INVALIDATE_BY_ENROLLMENT) != 0;
        boolean useCryptoObject = (options & OPTION_USE_CRYPTO_OBJECT) != 0;

        // Caller parameters are added after the option-derived entries, so any parameter with the
        // same key name replaces the value taken from the options bits.
        Bundle params = new Bundle();
        params.putBoolean("key.property.authentication.required", userAuthenticationRequired);
        params.putBoolean("key.property.biometric.enroll.invalidate", invalidateByEnrollment);
        params.putBoolean("key.property.use.crypto.object", useCryptoObject);
        params.putString("key.property.algorithm", algorithm);

        if (parameters != null) {
            params.putAll(parameters);
        }
        
        keystore = SecureStorageFactory.getKeyStoreInstance(this.context, name, params);

        // Create the key pair if it was requested otherwise just save the parameters
        if ((options & OPTION_ONLY_USE_EXISTING_KEYS) == 0) {

            // We first check all existing keys to ensure a faulty key/invalidated key is not present
            checkAndPrintKeys();

            // True means the key is absent. The check runs after checkAndPrintKeys, so a key that
            // the cleanup just removed is created again under the same name.
            boolean retrievedKeyPairStatus = !keystore.hasKey(keyName);

            // only create the key if required
            if (retrievedKeyPairStatus) {
                // Special handling for Huawei
                if (DeviceInfo.getManufacturer().toLowerCase().contains("huawei") && userAuthenticationRequired && invalidateByEnrollment) {
                    patchHuaweiKeyPair(keyName, params);
                }
                else {
                    keystore.createKeyPair(keyName, params);
                }
                // Set only when this constructor created the key, and never reset afterwards.
                newKeys = true;
            }
        }
    }

    // Huawei - creates a temporary key, runs it through the authenticator, removes it,
    // then creates the correctly configured key
    private void patchHuaweiKeyPair(String keyName, Bundle params) throws Exception {
        Log.i("IXAFactor", "HUAWEI Patch.");
        // A random UUID name keeps the temporary key from colliding with any existing alias.
        String tmpKeyName = UUID.randomUUID().toString();
        keystore.createKeyPair(tmpKeyName, params);
        try {
            // Android M or greater attempt to get a crypto object, other wise a standard sign will need to be initialised
            Signature signature = null;
            // A Signature for the temporary key is fetched only on API 23 or later with the
            // crypto-object option set. Otherwise the authenticator is started with null.
            if (DeviceInfo.isAPIVersionM() && (getOptions() & OPTION_USE_CRYPTO_OBJECT) != 0) {
                signature = keystore.getSignature(tmpKeyName);
            }
            // Fetch the Authenticator
            Authenticator authenticator = AuthenticatorFactory.createAuthenticator(context, getOptions());
            if (authenticator != null) {
                authenticator.startAuthentication(signature);
            }
        }
        catch (Exception e) {
            // Failures of the temporary key's authentication are only logged, so the real key is
            // still created afterwards. Exceptions from createKeyPair or removeKey are not caught
            // and reach the constructor's caller.
            DeviceInfo.log("Patch Exception: " + e.getMessage());
        }
        // The temporary key is removed before the real key is created, so only the named key
        // remains afterwards.
        keystore.removeKey(tmpKeyName);
        keystore.createKeyPair(keyName, params);
    }

    /**
     * Allows access to the Application context associated with this class instance.
     *
     * @return The application context associated with this class instance.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Checks if a key pair with the <code>keyName</code> exists.
     *
     * @return boolean Returns true if a key pair exists.
     */
    public boolean hasKeys() {
        // Exceptions are swallowed and reported as false, unlike hasKey(String), which throws them
        // to the caller.
        try {
            return keystore.hasKey(keyName);
        }
        catch (Exception e) {
            DeviceInfo.log("HasKeys Exception: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Checks to see if a lock screen is present on the device.
     *
     * @return boolean Returns true if a lock screen is present.
     */
    public static boolean isLockScreenEnabled(Context context) {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager is treated as no secure lock screen.
        return km != null && km.isKeyguardSecure();
    }

    /**
     * Requests a signed attestation statement for the underlying key.
     * This is a public key and signature sent in X.509 format using the attestation key.
     * If the device does not have an attestation key installed it is not possible to
     * generate a signed public key and this method will fail.
     *
     * @return The signed attestation statement.
     */
    public String getKeyAttestationData() throws Exception {
        return getKeyAttestationData(keyName);
    }

    /**
     * Requests a signed attestation statement for the underlying key.
     * This is a public key and signature sent in X.509 format using the attestation key.
     * If the device does not have an attestation key installed it is not possible to
     * generate a signed public key and this method will fail.
     *
     * @param keyName The key as a string to generate the attestation data
     *
     * @return The signed attestation statement.
     */
    public String getKeyAttestationData(String keyName) throws Exception {
        return keystore.getKeyAttestationData(keyName);
    }

    /**
     * Returns the type of the key store used in this class instance.
     *
     * @return The type of the key store used.
     */
    public String getKeyStoreType() {
        return keystore.getType();
    }

    /**
     * Checks if a key pair with the <code>keyName</code> exists.
     *
     * @param keyName The name of the key pair to be checked.
     * @return True if the corresponding key pair exist, false otherwise.
     */
    public boolean hasKey(String keyName) throws Exception {
        return keystore.hasKey(keyName);
    }

    /**
     * Checks if a key pair with the <code>keyName</code> exists.
     *
     * @param context The application context.
     * @param keyName The name of the key pair to be checked.
     * @param keystoreName The name of the key store to be used (if name is empty the default key store is used).
     *
     * @return True if the corresponding key pair exist, false otherwise.
     */
    public static boolean hasKey(Context context, String keyName, String keystoreName) throws Exception {

        IXAFactor instance = new IXAFactor(context, keystoreName);
        return instance.hasKey(keyName);
    }
    
    /**
     * Returns a flag indicating if new keys have been created or not.
     *
     * @return True if new keys have been created, false otherwise.
     */

    public boolean isNewKeys() {
        return newKeys;
    }
    
    /**
     * Returns the public key of the key pair in an encoded format.
     *
     * @return The public key of the key pair in an encoded format.
     */
    public byte[] getEncodedPublicKey() throws Exception {
        PublicKey key = keystore.getPublicKey(keyName);
        byte[] pubKey = null;
        // Returns null when the key store has no public key for keyName.
        if (key != null) {
            pubKey = key.getEncoded();
        }
        return pubKey;
    }

    /**
     * Removes the specified key pair.
     *
     * @return True if the key pair was successfully removed, false otherwise.
     */
    public boolean removeKeys() throws Exception {
        return keystore.removeKey(keyName);
    }

    /**
     * Returns the key pair's name.
     *
     * @return The key pair's name.
     */
    public String getKeyName() {
        return keyName;
    }
    
    /**
     * Returns the date the key was created.
     *
     * @return The date the key was created.
     */
    public Date getKeyDate() throws Exception {
        return keystore.getDate(keyName);
    }
    
    /**
     * Sets the challenge that needs to be signed by this instance.
     *
     * @param challenge The data that needs to be signed by this instance.
     */
    public void setChallenge(byte[] challenge) {
        // The array is stored without copying, so later changes by the caller alter what gets
        // signed.
        this.challenge = challenge;
    }
    
    /**
     * Retrieves the challenge that will be signed by this instance.
     *
     * @return The challenge that will be used by this instance for a signing operation.
     */
    public byte[] getChallenge() {
        return challenge;
    }

    /**
     * Retrieves the options for this IXAFactor instance.
     *
     * @return The options for this IXAFactor instance.
     */
    public int getOptions() {
        return options;
    }
    
    /**
     * Any exception counts as no key, so authenticate reports a missing key instead of throwing.
     */
    private boolean hasPublicKey() {
        try {
            PublicKey publicKey = keystore.getPublicKey(keyName);
            return publicKey != null;
        } catch (Exception e) {
            DeviceInfo.log("PublicKey Exception: " + e.getMessage());
        }
        return false;
    }
    
    private boolean hasPrivateKey() {
        try {
            return keystore.hasKey(keyName);
        } catch (Exception e) {
            DeviceInfo.log("PrivateKey Exception: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Signs the challenge set on this instance and reports the result to the handler.
     *
     * @param authenticationHandler The handler notified of the signed challenge or the failure code.
     */
    public void authenticate(IXAAuthenticationHandler authenticationHandler) {
        
        // Check that a challenge has been set
        if ((challenge == null) || challenge.length == 0) {
            // Flag an exception as we sign nothing
            authenticationHandler.onAuthenticationFailed(1004);
            return;
        }
        
        // Check that the key pair to be used to sign the challenge exists
        if (!hasPublicKey()) {
            // Flag an exception as the key pair does not exist
            authenticationHandler.onAuthenticationFailed(1005);
            return;
        }
        
        // Check that the key pair to be used to sign the challenge exists
        if (!hasPrivateKey()) {
            // Flag an exception as the key pair does not exist
            authenticationHandler.onAuthenticationFailed(1003);
            return;
        }
        
        // Ensure the key pair can be accessed

        byte[] signatureData = null;

        // Android M or greater
        if (DeviceInfo.isAPIVersionM()) {
            try {
                // Signs with the protected signature field. When it is null, sign falls back to
                // the key store signing by keyName.
                signatureData = sign(signature, challenge);
            }
            catch (Exception e) {
                // The exception type is checked before the message text, and the message is
                // checked for null first. Every path sends exactly one failure callback and then
                // returns.
                if (e instanceof KeyPermanentlyInvalidatedException) {
                    // Yes so handle the loss of the fingerprints
                    authenticationHandler.onAuthenticationFailed(1007);
                }
                else if (e instanceof UserNotAuthenticatedException) {
                    // Yes so handle the key user not authenticated, only for API >= 23
                    authenticationHandler.onAuthenticationFailed(1008);
                }
                else {
                    if (e.getMessage() != null && e.getMessage().contains("user not authenticated")) {
                        // The message reports an unauthenticated key
                        authenticationHandler.onAuthenticationFailed(1007);
                    }
                    else {
                        // Otherwise flag that the key pair has not been authenticated i.e. is locked
                        authenticationHandler.onAuthenticationFailed(1006);
                    }
                }
                return;
            }
        }
        else {
            // Before API 23, every signing exception is reported with the same single code.
            try {
                // Sign
                signatureData = keystore.sign(keyName, challenge);
            }
            catch (Exception e) {
                // Flag that the key pair has not been authenticated i.e. is locked
                authenticationHandler.onAuthenticationFailed(1006);
                return;
            }
        }

        // A null signature result produces neither a completion nor a failure callback.
        if (signatureData != null) {
            // Provide the signed challenge to the caller
            authenticationHandler.onAuthenticationComplete(signatureData);
        }
    }
    
    /**
     * Signs the specified data with this instance's key pair.
     *
     * @param signature The signature object which signs the data, or null to sign with the key store.
     * @param challenge The data to be signed.
     * @return A byte array of the signed data.
     */
    public byte[] sign(Signature signature, byte[] challenge) throws Exception {

        byte[] sig = null;
        // A non-null Signature must already be initialised for signing with the matching key.
        // After sign() it returns to its initialised state, so it can be reused for another
        // challenge.
        if (signature == null) {
            sig = keystore.sign(keyName, challenge);
        }
        else {
            signature.update(challenge);
            sig = signature.sign();
        }
        
        return sig;
    }
    
    /**
     * Signs the specified challenge.
     *
     * @param signature The signature object which signs the data.
     * @param keyName The name of the key pair used when no signature object is given.
     * @param challenge The data that will be signed by the specified key pair.
     * @return A byte array of the signed data.
     */
    public byte[] sign(Signature signature, String keyName, byte[] challenge) throws Exception {

        byte[] sig = null;
        // keyName is used only when signature is null. Otherwise the given Signature decides which
        // key signs.
        if (signature == null) {
            sig = keystore.sign(keyName, challenge);
        }
        else {
            signature.update(challenge);
            sig = signature.sign();
        }

        return sig;
    }
    
    /**
     * Encrypts the specified data.
     * This method permits additional data to be protected by the SDK.
     *
     * @param data The data to be encrypted.
     * @return A byte array of the encrypted data.
     */
    public byte[] encrypt(byte[] data) throws Exception {
        // Uses the shared storage instance for the context, not this instance's key pair or key
        // store.
        return SecureStorageFactory.getStorageInstance(context).encrypt(data);
    }
    
    /**
     * Decrypts the specified data.
     * This method permits additional data to be protected by the SDK.
     *
     * @param data The data to be decrypted.
     * @return A byte array of the decrypted data.
     */
    public byte[] decrypt(byte[] data) throws Exception {
        return SecureStorageFactory.getStorageInstance(context).decrypt(data);
    }

    /**
     * Use to check the device if it is rooted.
     *
     * @return Returns true if the device is rooted, false otherwise.
     */
    public boolean isRooted() {
        return IntegrityChecks.isDeviceRooted();
    }
    
    /**
     * Use to check the device if it is being debugged.
     *
     * @return Returns true if debugging is occurring, false otherwise.
     */
    public boolean isDebugging() {
        // The checks short-circuit: the first one that reports debugging returns true without
        // running the rest.
        boolean status = IntegrityChecks.isDebuggable(context);
        if (status) {
            return true;
        }
        
        status = IntegrityChecks.isBeingDebugged(context);
        if (status) {
            return true;
        }
        
        return Debug.isDebuggerConnected();
    }

    /**
     * Attempts to delete the keys whose names start with the given prefix
     * @param context - The context
     * @param keyName - The key name prefix
     */
    public static void deleteKeys(Context context, String keyName) throws Exception {
        // The empty name selects the default key store. The constructor used here neither creates
        // nor prunes keys before the prefix delete.
        new IXAFactor(context, "").deleteKeys(keyName);
    }

    /**
     * Attempts to delete the keys whose names start with the given prefix
     * @param keyName - The key name prefix
     */
    public void deleteKeys(String keyName) {
        // An empty prefix would match every alias, because startsWith("") is always true, so it
        // returns before the key store is touched.
        if (keyName == null || keyName.length() <= 0) {
            return;
        }
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Works on the AndroidKeyStore directly rather than on this instance's key store, then
            // asks the instance's key store whether the alias is still present. The try inside the
            // loop keeps one failing alias from stopping the rest.
            for (Enumeration<String> aliasEnum = ks.aliases(); aliasEnum.hasMoreElements(); ) {
                String alias = aliasEnum.nextElement();
                try {
                    if (alias.startsWith(keyName)) {
                        DeviceInfo.log("Key: " + alias + ": Removing...");
                        ks.deleteEntry(alias);
                        if (keystore.hasKey(alias)) {
                            DeviceInfo.log("Key: " + alias + ": Remove failed");
                        } else {
                            DeviceInfo.log("Key: " + alias + ": Removed");
                        }
                    }
                } catch (Exception e) {
                    DeviceInfo.log("Key: " + alias + ": Exception: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            DeviceInfo.log("Key remove failed: " + e.getMessage());
        }
    }
    
    private void logKeyStatus() {
        // KeyInfo.isInvalidatedByBiometricEnrollment exists only from API 24, so this is gated on
        // N even though the helpers below need only API 23.
        if (DeviceInfo.isAPIVersionN()) {
            // Report the security properties of each key
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                for (Enumeration<String> aliasEnum = ks.aliases(); aliasEnum.hasMoreElements(); ) {
                    String alias = aliasEnum.nextElement();
                    try {
                        KeyInfo keyInfo = getKeyInfo(ks, alias);
                        if (keyInfo != null) {
                            if (keyInfo.isUserAuthenticationRequired()) {
                                DeviceInfo.log("Key pair: " + alias + ": User authentication required");
                            }
                            if (keyInfo.isInvalidatedByBiometricEnrollment()) {
                                DeviceInfo.log("Key pair: " + alias + ": Biometrics");
                            }
                            if (keyInfo.isInsideSecureHardware()) {
                                DeviceInfo.log("Key pair: " + alias + ": Hardware");
                            } else {
                                DeviceInfo.log("Key pair: " + alias + ": Software");
                            }
                        }
                    } catch (Exception e) {
                        DeviceInfo.log("Key pair: " + alias + ": Exception: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                DeviceInfo.log("Key pair validation failed: " + e.getMessage());
            }
        }
    }

    @RequiresApi(api = 23)
    private KeyInfo getKeyInfo(KeyStore ks, String alias) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidKeySpecException {
        KeyInfo keyInfo = null;
        // A null password is passed for AndroidKeyStore entries. Entries that are not private keys
        // give null and are skipped by the caller.
        Key key = ks.getKey(alias, null);
        if (key instanceof PrivateKey) {
            keyInfo = getKeyInfoFromPrivateKey((PrivateKey)key);
        }
        return keyInfo;
    }

    @RequiresApi(api = 23)
    private KeyInfo getKeyInfoFromPrivateKey(PrivateKey key) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException {
        KeyInfo keyInfo;
        // KeyInfo can only be produced by a KeyFactory from the AndroidKeyStore provider for the
        // key's own algorithm.
        KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
        keyInfo = factory.getKeySpec(key, KeyInfo.class);
        return keyInfo;
    }

    /**
     * Logs the state of every key in the Android key store and removes keys
     * that fail more than one check.
     */
    public void checkAndPrintKeys() {

        DeviceInfo.logDeviceInfo();

        logKeyStatus();

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            int keyCount = 0;
            for (Enumeration<String> aliasEnum = ks.aliases(); aliasEnum.hasMoreElements(); ) {
                String alias = aliasEnum.nextElement();
                keyCount++;
                int errorCount = 0;
                try {
                    Certificate cert = ks.getCertificate(alias);
                    if (cert != null) {
                        PublicKey pubKey = cert.getPublicKey();
                        if (pubKey != null) {
                            DeviceInfo.log("Key pair: " + alias + ": Has public key (" + pubKey.getAlgorithm() + ")");
                        }
                    } else {
                        DeviceInfo.log("Key pair: " + alias + ": No public key certificate");
                        errorCount++;
                    }
                    try {
                        DeviceInfo.log("Key pair: " + alias + ": HasKey: " + (keystore.hasKey(alias) ? "Yes" : "No"));
                    } catch (Exception e) {
                        DeviceInfo.log("Key pair: " + alias + ": HasKey: Failed");
                        // A failing hasKey sets the count straight to 2 rather than adding 1, so
                        // that failure alone is enough for the key to be removed below.
                        errorCount = 2;
                    }
                    PrivateKey key = null;
                    try {
                        // Ensure we can access the key
                        Key k = ks.getKey(alias, null);
                        if (k instanceof PrivateKey) {
                            key = (PrivateKey)k;
                        }
                    } catch (Exception e) {
                        DeviceInfo.log("Key pair: " + alias + ": Exception: " + e.getMessage());
                        errorCount++;
                    }
                    if (key != null) {
                        DeviceInfo.log("Key pair: " + alias + ": Has private key (" + key.getAlgorithm() + ")");
                        // Attempt to sign some data
                        Signature sig = Signature.getInstance(key.getAlgorithm().equals("EC") ?  "SHA256withECDSA" : "SHA256withRSA");
                        sig.initSign(key, new SecureRandom());
                        sig.update("TEST".getBytes());
                        byte[] sigByte = sig.sign();
                        if (sigByte != null) {
                            DeviceInfo.log("Key pair: " + alias + ": Sign OK");
                        } else {
                            DeviceInfo.log("Key pair: " + alias + ": Sign failed");
                        }
                    }
                } catch (InvalidKeyException e) {
                    DeviceInfo.log("Key pair: " + alias + ": Exception: " + e.getMessage());
                } catch (Exception e) {
                    if (e.getMessage() != null && e.getMessage().contains("Key user not authenticated")) {
                        DeviceInfo.log("Key pair: " + alias + ": Sign: This key requires authentication.");
                    }
                    else {
                        DeviceInfo.log("Key pair: " + alias + ": Exception: " + e.getMessage());
                    }
                }
                // Removal needs at least two failed checks. For example, a missing certificate
                // plus an unreadable private key gives 2 and the key is removed, while a missing
                // certificate alone gives 1 and the key is kept. Signing failures never add to the
                // count, so keys that only need user authentication are kept. This delete is
                // outside the per-alias try, so an exception here ends the scan of the remaining
                // aliases.
                if (errorCount > 1) {
                    Log.i("IXAFactor", "Key pair: " + alias + ": Attempt to remove key...");
                    ks.deleteEntry(alias);
                }
            }
            // The count includes aliases that were removed during this scan.
            DeviceInfo.log("Key count: " + keyCount);
        } catch (Exception e) {
            DeviceInfo.log("Key pair validation failed: " + e.getMessage());
        }
    }

    /**
     * The base class always reports "OS". Vendor subclasses may override it.
     */
    public String getDataStorageType() {
        return "OS";
    }

    /**
     * Indicate the base plugin supports the platform
     * @return true
     */
    public boolean isSupported() {
        // The base class always reports support. Vendor subclasses may override it.
        return true;
    }
}

package com.qualevik.sdk.crypto;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.cryptography.AlgorithmCryptography;
import com.qualevik.sdk.crypto.cryptography.DataCipher;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.crypto.storage.SoftwareSecureStorage;
import com.qualevik.sdk.crypto.codec.TextCodec;
import com.qualevik.sdk.crypto.security.HardwareKeystoreAttestedMethod;
import com.qualevik.sdk.crypto.security.HardwareKeystoreMethod;
import com.qualevik.sdk.crypto.security.HardwareOsMethod;
import com.qualevik.sdk.crypto.security.SecurityMethod;
import com.qualevik.sdk.crypto.security.SoftwareKeystoreAttestedMethod;
import com.qualevik.sdk.crypto.security.SoftwareKeystoreMethod;
import com.qualevik.sdk.crypto.security.SoftwareNoKeystoreMethod;
import com.qualevik.sdk.crypto.security.SoftwareMethod;
import com.qualevik.sdk.crypto.security.TeeMethod;
import com.qualevik.sdk.crypto.tee.SecureKeyStoreImpl;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecureStorageFactory {

    /**
     * Earlier entries are preferred, because iteration stops at the first method that produces an
     * instance.
     */
    private static List<String> defaultKeyStoreOrder = new ArrayList<>();
    /**
     * Keys must match keyStoreOrder entries exactly, including case. Names not in this map are
     * logged and skipped.
     */
    private static Map<String, SecurityMethod> securityMethods;
    static {
        // Default order used if no keyStoreOrder option is specified.
        defaultKeyStoreOrder.add("HardwareKeystoreAttested");
        defaultKeyStoreOrder.add("SoftwareKeystoreAttested");
        defaultKeyStoreOrder.add("HardwareOS");
        defaultKeyStoreOrder.add("HardwareKeystore");
        defaultKeyStoreOrder.add("SoftwareKeystore");
        defaultKeyStoreOrder.add("SoftwareNoKeystore");
        defaultKeyStoreOrder.add("Software");
        defaultKeyStoreOrder.add("TEE");

        securityMethods = new HashMap<>();
        securityMethods.put("HardwareKeystoreAttested", new HardwareKeystoreAttestedMethod());
        securityMethods.put("SoftwareKeystoreAttested", new SoftwareKeystoreAttestedMethod());
        securityMethods.put("HardwareOS", new HardwareOsMethod());
        securityMethods.put("HardwareKeystore", new HardwareKeystoreMethod());
        securityMethods.put("SoftwareKeystore", new SoftwareKeystoreMethod());
        securityMethods.put("SoftwareNoKeystore", new SoftwareNoKeystoreMethod());
        securityMethods.put("Software", new SoftwareMethod());
        securityMethods.put("TEE", new TeeMethod());
    }


    /**
     * Get secure storage instance.
     *
     * Uses the first available security method in the default order.
     *
     * @param context Context to use
     * @return Secure storage instance
     * @throws SecurityFactoryException if failed to create secure storage
     */
    public static SecureStorage getStorageInstance(final Context context)
            throws SecurityFactoryException {

        // An empty bundle gives the default order, with useSpecifiedKeyStore false.
        return getStorageInstance(context, new Bundle());
    }


    /**
     * Get secure storage instance.
     *
     * If no alias is given, the first available security method in the default order is used.
     *
     * @param context Context to use
     * @param alias Alias for data storage
     * @return Secure storage instance
     * @throws SecurityFactoryException if failed to create secure storage
     */
    public static SecureStorage getStorageInstance(final Context context, final String alias)
            throws SecurityFactoryException {

        // Only the null-alias path checks that the SDK is initialized.
        if (alias == null) {
            return getStorageInstance(context, new Bundle());
        }

        // An alias bypasses the method order entirely: the result is always software storage with
        // the DEFAULT_CIPHER_ALGORITHM codec, whatever cipherAlgorithm was configured.
        return new SoftwareSecureStorage(context,
                new AlgorithmCryptography(alias),
                TextCodec.create(context, CryptoSdk.DEFAULT_CIPHER_ALGORITHM));
    }

    /**
     * <pre>
     * Get secure storage instance.
     *
     * Valid options:
     *      1. useSpecifiedKeyStore - (boolean option) If true, the methods in keyStoreOrder
     *      are tried without checking whether they are available.
     *      If false or not present, unavailable methods are skipped.
     *
     *      2. keyStoreOrder - Comma separated list giving the order in which keystores should
     *      be considered for use. If a keystore cannot be used then the next will
     *      be considered and so forth. If absent or empty the default order is used.
     *
     *      Valid values:
     *          "HardwareKeystoreAttested" - Attested, hardware keystore.
     *          "SoftwareKeystoreAttested" - Attested, software keystore.
     *          "HardwareOS" - Hardware OS keys.
     *          "HardwareKeystore" - Hardware keystore.
     *          "SoftwareKeystore" - Software keystore.
     *          "SoftwareNoKeystore" - No keystore.
     *          "Software" - Software implementation.
     *          "TEE" - TEE implementation.
     *
     *      Example:
     *          "HardwareKeystoreAttested,SoftwareKeystoreAttested,HardwareOS,HardwareKeystore,
     *              SoftwareKeystore,SoftwareNoKeystore,Software,TEE"  <--Default order
     *
     * </pre>
     *
     * @param context Context to use
     * @return Secure storage instance
     * @throws SecurityFactoryException if failed to create secure storage
     */
    public static SecureStorage getStorageInstance(final Context context, final Bundle options) throws SecurityFactoryException {

        ensureInitialized();

        // Iterate through the keystore methods until one can be used.
        // Use the configured/default method order.
        SecureStorage secureStorage = null;
        // The first method whose createStorage succeeds wins, and an exception moves on to the
        // next method. useSpecifiedKeyStore skips only the isAvailable() check, not this fallback.
        for (String securityMethodId : resolveKeyStoreOrder(options)) {
            SecurityMethod securityMethod = securityMethods.get(securityMethodId);

            if (securityMethod == null) {
                Log.w("DAON", "Ignoring unrecognized security method: " + securityMethodId);
            } else if (isUseSpecifiedKeyStore(options) || securityMethod.isAvailable()) {
                try {
                    secureStorage = securityMethod.createStorage(context, options);
                    break;
                } catch (Exception e) {
                    Log.e("DAON", "Failed to get secure storage implementation for " +
                            "security method: " + securityMethodId + ". Try next method if possible.", e);
                }
            } else {
                Log.w("DAON", "Ignoring unavailable security method: " + securityMethodId);
            }
        }
        // Reached when every entry was unknown, unavailable or failed. For example, keyStoreOrder
        // "Foo,Bar" throws here.
        if (secureStorage == null) {
            throw new SecurityFactoryException("No secure storage implementation could be created.");
        }
        return secureStorage;
    }


    private static void ensureInitialized() throws SecurityFactoryException {
        if (!CryptoSdk.getInstance().isInitialized()) {
            throw new SecurityFactoryException("The crypto SDK has not been initialized.");
        }
    }


    private static boolean isUseSpecifiedKeyStore(final Bundle options) {
        // A null bundle or a missing key means unavailable methods are skipped.
        return options != null ? options.getBoolean("useSpecifiedKeyStore", false) : false;
    }


    /**
     * A null bundle, a missing key or an empty list all give the default order. For example, ",,"
     * splits to no entries and falls back to the default, but " , " gives two empty names that are
     * not recognised, so creation fails.
     */
    private static List<String> resolveKeyStoreOrder(final Bundle options) {

        List<String> keyStoreOrder = defaultKeyStoreOrder;

        if (options != null) {
            keyStoreOrder = parseKeyStoreOrder(options.getString("keyStoreOrder"));
            if (keyStoreOrder == null || keyStoreOrder.size() <= 0) {
                keyStoreOrder = defaultKeyStoreOrder;
            }
        }
        return keyStoreOrder;
    }


    /**
     * Returns null for null and an empty list for "". Entries are trimmed, e.g. " TEE , Software"
     * gives ["TEE", "Software"], and empty entries are kept.
     */
    private static List<String> parseKeyStoreOrder(final String value) {
        if (value == null) {
            return null;
        } else {
            List<String> keyStoreOrder = new ArrayList<>();
            if (value.length() > 0) {
                String[] entries = value.split(",");
                for (String entry : entries) {
                    keyStoreOrder.add(entry.trim());
                }
            }
            return keyStoreOrder;
        }
    }


    /**
     * Get secure storage instance.
     *
     * If an alias is given, the storage uses the algorithm cryptography for that alias.
     *
     * See desc above for valid option values.
     *
     * @param context Context to use
     * @param alias Alias for data storage
     * @param options Options for secure storage
     * @return Secure storage instance
     * @throws SecurityFactoryException if failed to create secure storage
     */
    public static SecureStorage getStorageInstance(final Context context,
                                                   final String alias, final Bundle options)
            throws SecurityFactoryException {

        // Unlike the two-argument alias overload, this one checks initialization before the alias
        // path.
        ensureInitialized();

        if (alias == null) {
            return getStorageInstance(context, options);
        }

        return new SoftwareSecureStorage(context,
                new AlgorithmCryptography(alias),
                TextCodec.create(context, CryptoSdk.DEFAULT_CIPHER_ALGORITHM));
    }


    /**
     * Get KeyStore instance.
     *
     * Uses the first security method in the configured or default key store order
     * that can be used.
     *
     * See desc above for valid option values.
     *
     * @param context Context to use
     * @param options Options for secure storage
     * @return Secure key store instance
     * @throws SecurityFactoryException if failed to create secure storage
     */
    public static SecureKeyStore getKeyStoreInstance(final Context context, final Bundle options)
            throws SecurityFactoryException {

        ensureInitialized();

        // Iterate through the keystore methods until one can be used.
        // Use the configured/default method order.
        SecureKeyStore secureKeyStore = null;
        // Same selection rules as getStorageInstance, but calls createKeyStore on each method.
        for (String securityMethodId : resolveKeyStoreOrder(options)) {
            SecurityMethod securityMethod = securityMethods.get(securityMethodId);

            if (securityMethod == null) {
                Log.w("DAON", "Ignoring unrecognized security method: " + securityMethodId);
            } else if (isUseSpecifiedKeyStore(options) || securityMethod.isAvailable()) {
                try {
                    secureKeyStore = securityMethod.createKeyStore(context, options);
                    break;
                } catch (Exception e) {
                    Log.e("DAON", "Failed to get secure storage implementation for " +
                            "security method: " + securityMethodId + ". Try next method if possible.", e);
                }
            } else {
                Log.w("DAON", "Ignoring unavailable security method: " + securityMethodId);
            }
        }
        if (secureKeyStore == null) {
            throw new SecurityFactoryException("No secure key store implementation could be created.");
        }
        return secureKeyStore;
    }


    /**
     * Get KeyStore instance for the specified alias.
     *
     * If an alias is given, the key store uses the algorithm cryptography for that alias.
     *
     * See desc above for valid option values.
     *
     * @param context Context to use
     * @param alias Alias for data storage
     * @param options Options for secure storage
     * 
     * @return Secure key store instance
     * @throws SecurityFactoryException if failed to create secure storage
     * @throws NoSuchAlgorithmException is algorithm is not supported
     */
    public static SecureKeyStore getKeyStoreInstance(final Context context, final String alias,
                                                     final Bundle options)
            throws SecurityFactoryException, NoSuchAlgorithmException {

        ensureInitialized();

        if (alias == null) {
            return getKeyStoreInstance(context, options);
        }

        // The options reach the key store implementation directly; no method order is consulted
        // when an alias is given.
        return new SecureKeyStoreImpl(context,
                new AlgorithmCryptography(alias),
                TextCodec.create(context, CryptoSdk.DEFAULT_CIPHER_ALGORITHM),
                options);
    }


    /**
     * Get cryptography instance.
     *
     * @return Cryptography instance
     */
    public static Cryptography getCryptographyInstance() {
        // Returns a new instance on every call.
        return new DataCipher();
    }


    /**
     * Get cryptography instance.
     *
     * This implementation only uses the specified algorithm to perform
     * encryption.
     *
     * @param algorithm Encryption algorithm to use
     * @return Cryptography instance
     */
    public static Cryptography getCryptographyInstance(final String algorithm) {
        return new AlgorithmCryptography(algorithm);
    }
}

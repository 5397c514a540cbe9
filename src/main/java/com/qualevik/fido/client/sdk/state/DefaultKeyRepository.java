package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;
import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.keys.KeyDao;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.UIHelper;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

/**
 * The concrete implementation of the {@link KeyRepository} interface.
 * This is a default implementation of the KeyRepository used to determine the validity of keys and to get a list of keys for AAID and AAID/appId pairs.
 */
public class DefaultKeyRepository implements KeyRepository {

    /**
     * A fixed payload used only to test signing. The signature produced is discarded.
     */
    private static byte[] signData = new byte[] {0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Determines if there are any VALID keys for a specific AAID. When called, searches the key
     * associated with the given AAID for validity.
     * @param aaid The AAID
     * @return true if a VALID (non-invalidated) key (or no key) is associated with the specified
     * AAID, otherwise false.
     */
    @Override
    public boolean hasValidKeys(String aaid) {
        // A null or empty AAID falls back to the app's facet ID.
        if (aaid == null || aaid.length() == 0) aaid = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
        KeyRecord[] keyRecords = SdkState.getInstance().getSettings().findByAaid(aaid);
        if (keyRecords.length == 0){
            return true; // if there are no keys for the aaid, it has not been registered.
        }
        // Returns true as soon as one record is valid. It returns false only when every record
        // fails the check.
        for (KeyRecord key:keyRecords){
            if (isKeyValid(key)) return true;
        }
        return false;
    }

    /**
     * Converts a {@link KeyRecord} to a {@link Key}.
     * @param keyRecord A {@link KeyRecord}.
     * @return A {@link Key} object constructed from the given {@link KeyRecord}.
     */
    private Key toKey(KeyRecord keyRecord) {

        return new Key(keyRecord.getAaid(), keyRecord.getKeyId(), isKeyValid(keyRecord));
    }

    /**
     * Determines if the key associated with this KeyRecord is valid.
     * A key is invalid if it can no longer sign data or, for fingerprint authenticators,
     * if the signature of the fingerprint key alias cannot be read.
     * @param key A {@link KeyRecord}
     * @return true if the key is known to be VALID, otherwise false.
     */
    private boolean isKeyValid(KeyRecord key) {
        // Any exception while opening the store, decoding the key ID or looking up the
        // authenticator counts as an invalid key, not an error.
        try {
            SecureKeyStore keyStore = openKeyStore(key.getKeyStoreType());
            // The key must produce a signature over signData. A failure here makes the key invalid
            // regardless of factor.
            if (!canSign(keyStore, UafMessageUtils.uafDecodeKeyId(key.getKeyId()))){
                return false;
            }
            // Fingerprint authenticators also need their auth key alias to yield a signature. If
            // no alias exists at all, the key is still treated as valid.
            if (UIHelper.getFactor(AuthenticatorStore.getInstance().getAuthenticator(key.getAaid())) == Authenticator.Factor.FINGERPRINT){
                String aliasToTest = findFingerprintAlias(keyStore);
                if (aliasToTest != null && !hasSignature(keyStore, aliasToTest)){
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Find a fingerprint authentication key alias. Try first the stored alias, then fall back to the older alias names.
     * Returns null if no alias is found in the key store.
     */
    private String findFingerprintAlias(SecureKeyStore keyStore) throws Exception {
        Logger.debug("Get fingerprint auth key alias");
        try {
            // Resolution order: the stored AuthKeyAlias if the store holds it, then
            // "daon.fingerprint", then a name built from AuthKeyVersion.
            String authKeyAlias = SharedPreference.getString(SdkState.getInstance().getContext(), "AuthKeyAlias");
            String aliasToTest = null;
            if (authKeyAlias != null) {
                Logger.debug("AKA: " + authKeyAlias);
                if (keyStore.hasKey(authKeyAlias)) {
                    Logger.debug(authKeyAlias + " returned. 2.4.1 mode");
                    return authKeyAlias;
                }
                Logger.debug(authKeyAlias + " not found. 2.2 mode");
                // The stored alias is missing from the key store, so the fixed name is probed
                // instead.
                aliasToTest = "daon.fingerprint"; // 2.2
            } else {
                Logger.debug("No AKA");
                boolean verNum = false;
                // A failed probe is treated as absent, so the version-based lookup still runs.
                try {
                    verNum = keyStore.hasKey("daon.fingerprint");
                } catch (Exception e) { }
                if (verNum) {
                    Logger.debug("No AKV. daon.fingerprint found and returned. 2.2 mode");
                    return "daon.fingerprint"; //This will be 2.2;
                }
                // A version of 0 selects "daon.fingerprint2". Any other value N selects
                // "daon.fingerprint" + N, e.g. 3 gives "daon.fingerprint3".
                int versionNumber = SharedPreference.getInt(SdkState.getInstance().getContext(), "AuthKeyVersion");
                if (versionNumber == 0) {
                    Logger.debug("No AKV. 2.3 mode");
                    aliasToTest = "daon.fingerprint2";
                } else {
                    Logger.debug("AKV. 2.4.0 mode" + versionNumber);
                    aliasToTest = "daon.fingerprint" + versionNumber;
                }
            }
            // A name is returned only if the store actually holds it. Null means no candidate
            // matched.
            if (keyStore.hasKey(aliasToTest)) {
                Logger.debug(aliasToTest + " returned.");
                return aliasToTest;
            }
            Logger.debug(aliasToTest + " not found. Return null");
            return null;
        } catch (Exception e) {
            Logger.debug("Exception while trying to find key. " + e.getMessage());
            throw e;
        }
    }

    /**
     * Determines if the key identified by the key ID can sign data.
     * @param keyStore The key store containing the key.
     * @param keyId The key ID.
     * @return true if the key can sign data otherwise false.
     */
    private boolean canSign(SecureKeyStore keyStore, String keyId) {

        try {
            // A null signature is handled the same as an exception: the key cannot sign.
            byte[] signature = keyStore.sign(keyId, signData);
            if (signature == null) return false;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * This method tries to get the signature for a given alias.
     *
     * @param keyStore the key store
     * @param alias    the alias
     * @return Returns true if a signature was found successfully
     */
    private boolean hasSignature(SecureKeyStore keyStore, String alias) {

        try {
            // Only the absence of an exception matters. The returned value is ignored.
            keyStore.getSignature(alias);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private SecureKeyStore openKeyStore(String keyStoreType) throws SecurityFactoryException{

        // A null key store type defaults to "Software". The store is opened for EC keys with the
        // record's own store type.
        if (keyStoreType == null) keyStoreType = "Software";
        Bundle b = new Bundle();
        b.putString("key.property.algorithm", "EC");
        b.putString("keyStoreOrder", keyStoreType);
        b.putBoolean("useSpecifiedKeyStore", true);
        return SecureStorageFactory.getKeyStoreInstance(SdkState.getInstance().getContext(), b);
    }

    /**
     * Determines if there are any VALID keys for a specific appId and username pair. When called, search the key
     * associated with the given appId/username for validity.
     * @param aaid The appId.
     * @param appId The username.
     * @return true if a VALID (non-invalidated) key (or no key) is associated with the specified
     * appId/username pair, otherwise false.
     */
    @Override
    public boolean hasValidKeys(String aaid, String appId) {
        if (aaid == null || aaid.length() == 0) aaid = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
        KeyRecord[] keyRecords = SdkState.getInstance().getSettings().findByAppIdAndUsername(aaid, appId);
        if (keyRecords.length == 0){
            return true; // if there are no keys for the appId/username pair, it has not been registered.
        }
        // Same rule as the single-argument form: one valid record is enough.
        for (KeyRecord key:keyRecords){
            if (isKeyValid(key)) return true;
        }
        return false;
    }

    /**
     * Get all the {@link Key} objects for a given AAID.
     * @param aaid An AAID.
     * @return A {@link Keys} object all the {@link Key} objects for the AAID.
     */
    @Override
    public Keys getKeys(String aaid) {

        // Returns an empty Keys, never null, when nothing matches. Each Key's validity costs a
        // signing attempt against the key store.
        if (aaid == null || aaid.length() == 0) aaid = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
        KeyDao keyDao = SdkState.getInstance().getSettings();
        Keys keys = new Keys();
        for (KeyRecord keyRecord : keyDao.findByAaid(aaid)) {
            keys.add(toKey(keyRecord));
        }
        return keys;
    }

    /**
     * Get all the {@link Key} objects for a particular appId and username pair.
     * @param aaid An appId.
     * @param appId A username.
     * @return A {@link Keys} object all the {@link Key} objects for the appId/username pair.
     */
    @Override
    public Keys getKeys(String aaid, @NonNull String appId) {

        // Same fallback and per-record signing cost as getKeys(String).
        if (aaid == null || aaid.length() == 0) aaid = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
        KeyDao keyDao = SdkState.getInstance().getSettings();
        Keys keys = new Keys();
        for (KeyRecord keyRecord : keyDao.findByAppIdAndUsername(aaid, appId)) {
            keys.add(toKey(keyRecord));
        }
        return keys;
    }
}

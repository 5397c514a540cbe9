/*
 * Gathers the extension data for one UAF operation into separate lists (configured, custom, daon,
 * response and per-AAID authenticator extensions) alongside the client's request bundle, and
 * serves them back as setting lookups, header bundles and the full set to send. getStringOrDefault
 * reads the configured extensions before the request bundle, and the switches it reads decide
 * whether daon extensions, PII encryption and init parameters take part. getExtensionsDigestTlv
 * serialises the same lists plus the current authenticator's stored extensions, hashes them and
 * wraps the hash as a TLV. All this state, including the lazily built PII encryptor and the header
 * flag, lasts until reset clears it.
 */
package com.qualevik.fido.client.sdk.extension;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import android.util.Base64;

import com.qualevik.fido.client.sdk.ados.DekStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.exception.NoDekException;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvUtils;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.pii.PiiEncryptionPolicy;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtensionManager2 implements ExtensionRegistry {

    /**
     * Copies made by setExtensions; an entry is removed when a response extension or a custom
     * extension with different data takes its id. Null until setExtensions runs and again after
     * reset.
     */
    private List<Extension> extensions;
    /**
     * Filled only by addCustomExtensions, which keeps the first value seen for each id.
     */
    private List<Extension> customExtensions;
    /**
     * Appended to by addDaonExtensions with no check for repeated ids.
     */
    private List<Extension> daonExtensions;
    /**
     * Holds response bundle entries plus, once encryption succeeds, the three capture header
     * extensions.
     */
    private List<Extension> responseExtensions;
    /**
     * Keyed by aaid; storeAuthExtensions empties and refills the list for an aaid, so only its
     * latest call counts.
     */
    private Map<String, List<Extension>> authExtensions;
    /**
     * Second source for getStringOrDefault after the configured extensions, and optionally sent
     * and hashed when init parameters go to the server.
     */
    private Bundle requestBundle;
    /**
     * Built once by getEncryptor and reused until reset.
     */
    private PiiDataEncryptor piiEncryptor;
    /**
     * Set once the capture headers are in responseExtensions, so they appear at most once per
     * operation even if encryption runs for both auth and response lists.
     */
    private boolean encrypted;
    private SecureRandom random;

    /**
     * Used by the prefixed-bundle lookups to find the second name a factor is filed under.
     */
    private KeyResolver keyResolver = new FactorNameResolver();

    // Keys handed to the PII encryptor together with the response extensions
    private static final String[] RESPONSE_KEYS = {
        "com.qualevik.sdk.response.deviceInfo",

        "com.qualevik.sdk.response.deviceInfo.ext",

        "com.qualevik.sdk.response.location"
    };

    /**
     * Passed when encrypting auth extensions; being non-null, it still lets encryptExtensions run.
     */
    private static final String[] NO_KEYS = new String[0];

    @Override
    public void setExtensions(Extension[] extensions) {

        // The list is rebuilt on each call, dropping earlier configured extensions; a null array
        // leaves an empty list, not null.
        this.extensions = new ArrayList<Extension>();
        if (extensions != null) {
            for (Extension extension : extensions) {
                // New Extension objects, so later removals from this list never touch the caller's
                // array; id and data references are shared.
                Extension newExtension = new Extension();
                newExtension.id = extension.id;
                newExtension.data = extension.data;
                this.extensions.add(newExtension);
            }
        }
    }

    @Override
    public void setRequestBundle(Bundle requestBundle) {
        this.requestBundle = requestBundle;
    }

    @Override
    public void storeAuthExtensions(String aaid, String uf, Bundle bundle) {

        // The map exists after any call, even with a null bundle.
        if (authExtensions == null) {
            authExtensions = new HashMap<String, List<Extension>>();
        }

        if (bundle != null) {

            List<Extension> authExts = authExtensions.get(aaid);

            // Reusing and clearing the list means a second call for the same aaid replaces its
            // entries instead of appending.
            if (authExts == null) {
                authExts = new ArrayList<Extension>();
                authExtensions.put(aaid, authExts);
            }
            else {
                authExts.clear();
            }

            // Runs before the prefixed copy because buildKeyAttestation removes "key.attestation"
            // from the bundle, so that entry is not copied again under a prefix.
            authExts.addAll(buildKeyAttestation(aaid, uf, bundle));

            // Daon prefixes and PII encryption can be switched off with com.qualevik.sdk.noDaonExts
            if (!Boolean.parseBoolean(getStringOrDefault("com.qualevik.sdk.noDaonExts", "false"))) {
                // Each remaining key is stored with "com.qualevik." in front, e.g. "abc.x" becomes
                // "com.qualevik.abc.x". With Daon extensions off, only the key attestation extension
                // can be stored.
                copyBundleWithKeyMapping(bundle, authExts, new DaonPrefixer());
                // Any IV and EDEK produced here are added as headers to responseExtensions, not to
                // the auth list.
                encryptExtensions(authExts, NO_KEYS);
            }
        }
    }

    protected List<Extension> buildKeyAttestation(String aaid, String uf, Bundle bundle) {

        // The entry is removed from the caller's bundle, so the caller sees the bundle change
        // after this call.
        String keyAttestation = bundle.getString("key.attestation");

        bundle.remove("key.attestation");
        // Escaping the dots gives an anchored pattern that matches the literal id and any longer
        // key starting with it.
        String attestationKey =
            "^" + "fido.uaf.android.key_attestation".replace(".", "\\.");

        Bundle attestationBundle = getMatchingBundle(attestationKey);
        List<Extension> exts = new ArrayList<Extension>();

        // Only the presence of the setting in the request bundle or configured extensions is
        // checked, not its value, and a missing "key.attestation" value adds nothing.
        if (keyAttestation != null && attestationBundle.containsKey("fido.uaf.android.key_attestation")) {

            Extension newExt = new Extension();
            newExt.id = "fido.uaf.android.key_attestation";
            newExt.data = keyAttestation;
            exts.add(newExt);

        }

        return exts;
    }

    @Override
    public void addResponseExtensions(Bundle bundle) {

        if (responseExtensions == null) {
            responseExtensions = new ArrayList<Extension>();
        }

        if (bundle != null) {

            // Drops the configured extension with each incoming key so the id is not sent twice;
            // only the first match per key is removed.
            for (String key : bundle.keySet()) {
                Extension ext = findExtension(key, extensions);
                if (ext != null) {
                    extensions.remove(ext);
                }
            }

            // Entries are appended as they are; a non-String value comes through getString as null
            // data.
            copyBundle(bundle, responseExtensions);
        }
    }

    @Override
    public void filterResponseExtensions() {
        // Meant to run after the response extensions are added, so the encryptor sees them and its
        // IV and EDEK can be appended as headers.
        encryptExtensions(responseExtensions, RESPONSE_KEYS);
    }

    protected void encryptExtensions(List<Extension> extensions, String[] keys) {

        // A list never created, such as responseExtensions before any addResponseExtensions call,
        // makes this a no-op.
        if (extensions == null || keys == null) {
            return;
        }

        // The policy is handed this registry, so it is decided per operation rather than once.
        if (PiiEncryptionPolicy.isEnabled(this)) {
            try {
                PiiDataEncryptor encryptor = getEncryptor();

                // The returned bundle is expected to carry "iv" and "edek" byte arrays, which
                // become the capture headers.
                Bundle bundle = encryptor.encryptExtensions(extensions, keys);
                addEncryptionHeaders(bundle);
            }
            catch (NoDekException e) {
                // No DEK was supplied, so PII data is not encrypted.
                Logger.warn("PII encryption not supported. No DEK supplied");
            }
            catch (Exception e) {
                // Other failures are only logged; the call returns normally and no headers are
                // added.
                Logger.error("Failed to encrypt PII data: " + e.getMessage());
                Logger.error(Logger.stackTraceToString(e));
            }
        }
    }

    protected void addEncryptionHeaders(Bundle bundle) {

        // Only the first call that finds both values adds headers; later ones return here.
        if (encrypted) {
            return;
        }

        byte[] iv = bundle.getByteArray("iv");
        byte[] edek = bundle.getByteArray("edek");

        // With either value missing nothing is added and the flag stays false, so a later call can
        // still add the headers.
        if (iv == null || edek == null) {
            return;
        }

        Extension e = new Extension();
        e.id = "com.qualevik.capture.schemeId";
        e.data = "CDEM1";
        responseExtensions.add(e);

        e = new Extension();
        e.id = "com.qualevik.capture.iv";
        // URL-safe Base64 without line wrapping uses '-' and '_' and no newline; padding is kept,
        // so 16 bytes become 24 characters ending in "==".
        e.data = Base64.encodeToString(iv, Base64.URL_SAFE | Base64.NO_WRAP);
        responseExtensions.add(e);

        e = new Extension();
        e.id = "com.qualevik.capture.edek";
        e.data = Base64.encodeToString(edek, Base64.URL_SAFE | Base64.NO_WRAP);
        responseExtensions.add(e);

        encrypted = true;
    }

    protected PiiDataEncryptor getEncryptor() throws Exception {

        // Built lazily on the first encryption of the operation.
        if (piiEncryptor == null) {

            PiiDataEncryptor encryptor = new PiiDataEncryptor();
            Bundle bundle = new Bundle();

            // A DEK is loaded only when the com.qualevik.sdk.ados.decChain setting is present.
            // Otherwise the encryptor is initialised without one.
            if (getStringOrDefault("com.qualevik.sdk.ados.decChain", null) != null) {
                // Any exception here or in init leaves piiEncryptor null, so the next encryption
                // attempt tries again; encryptExtensions catches and logs it.
                byte[] dek = DekStore.loadDek();
                bundle.putByteArray("dek", dek);
            }

            // One random 16-byte IV per encryptor, so every encryption until reset is initialised
            // with the same IV.
            byte[] iv = new byte[16];
            getSecureRandom().nextBytes(iv);
            bundle.putByteArray("iv", iv);

            encryptor.init(bundle);
            // Stored only after init succeeds, so a half-initialised encryptor is never cached.
            piiEncryptor = encryptor;
        }

        return piiEncryptor;
    }

    @Override
    public void addCustomExtensions(Extension[] extensions) {

        // The list exists after any call, even with a null array.
        if (customExtensions == null) {
            customExtensions = new ArrayList<Extension>();
        }

        if (extensions != null) {

            // A working copy, so entries can be removed while the original array is iterated.
            List<Extension> exts = new ArrayList<Extension>(Arrays.asList(extensions));

            for (Extension ext : extensions) {
                Extension foundExt = findExtension(ext.id, this.extensions);
                if (foundExt != null) {
                    // Same id and data: the configured entry stays and the custom one is dropped;
                    // different data: the configured entry goes. E.g. configured {a:1} with custom
                    // {a:1, b:2} adds only b, while custom {a:3} removes a:1 and adds a:3.
                    if (ext.data.equals(foundExt.data)) {
                        exts.remove(ext);
                    }
                    else {
                        this.extensions.remove(foundExt);
                    }
                }
            }

            // Ids already held as custom are skipped, so a value from an earlier call wins over a
            // later one.
            for (Extension ext : exts) {
                Extension foundExt = findExtension(ext.id, customExtensions);
                if (foundExt == null) {
                    Extension newExt = new Extension();
                    newExt.id = ext.id;
                    newExt.data = ext.data;
                    customExtensions.add(newExt);
                }
            }
        }
    }

    protected void copyBundle(Bundle bundle, List<Extension> allExtensions) {

        copyBundleWithKeyMapping(bundle, allExtensions, null);
    }

    protected void copyBundleWithKeyMapping(Bundle bundle, List<Extension> allExtensions, KeyTransformer transformer) {

        // Each key becomes one extension; getString gives null data for non-String values.
        for (String key : bundle.keySet()) {
            Extension ext = new Extension();
            if (transformer == null) {
                ext.id = key;
            }
            else {
                ext.id = transformer.transform(key);
            }

            ext.data = bundle.getString(key);
            allExtensions.add(ext);
        }
    }

    @Override
    public void addDaonExtensions(Bundle bundle) {

        // Daon extensions can be switched off with com.qualevik.sdk.noDaonExts
        if (Boolean.parseBoolean(getStringOrDefault("com.qualevik.sdk.noDaonExts", "false"))) {
            return;
        }

        // Reached only when daon extensions are not switched off.
        if (daonExtensions == null) {
            daonExtensions = new ArrayList<Extension>();
        }

        if (bundle != null) {
            copyBundle(bundle, daonExtensions);
        }
    }

    @Override
    public Bundle getHeaderBundle(String uf) {

        Bundle headerBundle = getPrefixedBundle(uf);
        Bundle extBundle = getPrefixedExtensionBundle(uf);

        // Values from the configured extensions override request-bundle values that strip to the
        // same key.
        headerBundle.putAll(extBundle);

        // The license is always part of the header bundle.
        headerBundle.putString("license", new String(SdkState.getInstance().getInitConfig().getLicense()));

        return headerBundle;
    }

    @Override
    public String getStringOrDefault(String key, String defaultValue) {

        // Lookup order is configured extensions, then request bundle, then default; a configured
        // extension whose data is null falls through to the request bundle.
        String value = null;

        if (extensions != null) {
            value = getExtensionData(key, extensions);
        }

        if (value == null && requestBundle != null) {
            value = requestBundle.getString(key);
        }

        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Finds the Extension with the given key and returns the data from it or null if not found
     * @param key the extension id to search for
     * @param extensions the list of extensions to search
     */
    protected String getExtensionData(String key, List<Extension> extensions) {

        Extension extension = findExtension(key, extensions);
        if (extension == null) {
            return null;
        }

        return extension.data;
    }

    protected Extension findExtension(String key, List<Extension> extensions) {

        if (extensions == null) {
            return null;
        }

        for (Extension extension : extensions) {
            if (extension.id.equals(key)) {
                return extension;
            }
        }

        return null;
    }

    /**
     * For uf "abc" resolving to "xyz", both "com.qualevik.xyz.k" and "com.qualevik.abc.k" become "k", and
     * the "abc" value wins. uf goes into the pattern unescaped, so a '.' in it matches any
     * character.
     */
    protected Bundle getPrefixedBundle(String uf) {

        String prefix = "com.qualevik".replace(".", "\\.");

        // Settings under the resolved name are read first; settings under the
        // given name override them.
        String resolvedUf = getKeyResolver().resolveKey(uf);
        // When resolveKey returns uf unchanged, both filters select the same keys and the result
        // is the same bundle.
        Bundle resolvedBundle = filterBundle("^" + prefix + "\\." + resolvedUf + "\\..*", requestBundle);
        Bundle strippedResolvedBundle = stripPrefix("com.qualevik." + resolvedUf + ".", resolvedBundle);

        Bundle daonBundle = filterBundle("^" + prefix + "\\." + uf + "\\..*", requestBundle);
        Bundle strippedDaonBundle = stripPrefix("com.qualevik." + uf + ".", daonBundle);

        strippedResolvedBundle.putAll(strippedDaonBundle);

        return strippedResolvedBundle;
    }

    protected Bundle getPrefixedExtensionBundle(String uf) {

        String prefix = "com.qualevik".replace(".", "\\.");

        String resolvedUf = getKeyResolver().resolveKey(uf);
        // Same two-name lookup as getPrefixedBundle(String), but over the configured extensions
        // instead of the request bundle.
        Bundle resolvedBundle = filterExtensionsToBundle("^" + prefix + "\\." + resolvedUf + "\\..*", extensions);
        Bundle strippedResolvedBundle = stripPrefix("com.qualevik." + resolvedUf + ".", resolvedBundle);

        Bundle daonBundle = filterExtensionsToBundle("^" + prefix + "\\." + uf + "\\..*", extensions);
        Bundle strippedDaonBundle = stripPrefix("com.qualevik." + uf + ".", daonBundle);

        strippedResolvedBundle.putAll(strippedDaonBundle);

        return strippedResolvedBundle;
    }

    @Override
    public Bundle getPrefixedBundle(String uf, Bundle bundle) {

        String prefix = "com.qualevik".replace(".", "\\.");

        // Settings under the resolved name are read first; settings under the
        // given name override them.
        String resolvedUf = getKeyResolver().resolveKey(uf);
        // Same rules applied to a caller-supplied bundle; a null bundle yields an empty result
        // through filterBundle.
        Bundle resolvedBundle = filterBundle("^" + prefix + "\\." + resolvedUf + "\\..*", bundle);
        Bundle strippedResolvedBundle = stripPrefix("com.qualevik." + resolvedUf + ".", resolvedBundle);

        Bundle daonBundle = filterBundle("^" + prefix + "\\." + uf + "\\..*", bundle);
        Bundle strippedDaonBundle = stripPrefix("com.qualevik." + uf + ".", daonBundle);

        strippedResolvedBundle.putAll(strippedDaonBundle);

        return strippedResolvedBundle;
    }

    /**
     * String.replace removes every occurrence, not only the leading one. With prefix
     * "com.qualevik.abc.", "com.qualevik.abc.com.daon.abc.k" becomes "k".
     */
    protected Bundle stripPrefix(String prefix, Bundle bundle) {

        Bundle strippedBundle = new Bundle();
        for (String key : bundle.keySet()) {
            // If two keys strip to the same name, the one iterated last keeps its value.
            strippedBundle.putString(key.replace(prefix, ""), bundle.getString(key));
        }

        return strippedBundle;
    }

    @Override
    public Bundle getMatchingBundle(String regex) {

        Bundle requestBnd = filterBundle(regex, requestBundle);
        Bundle extensionBnd = filterExtensionsToBundle(regex, extensions);

        // Configured extensions override request-bundle entries with the same key.
        requestBnd.putAll(extensionBnd);

        return requestBnd;
    }

    @Override
    public Extension[] getAuthExtensions(String aaid) {

        // Null, never an empty array, when there is no map, no entry for the aaid, or an empty
        // list.
        if (authExtensions == null) {
            return null;
        }

        if (!authExtensions.containsKey(aaid)) {
            return null;
        }

        List<Extension> exts = authExtensions.get(aaid);
        if (exts.size() == 0) {
            return null;
        }

        return exts.toArray(new Extension[exts.size()]);
    }

    protected Bundle filterBundle(String regex, Bundle bundle) {

        Bundle matchingBundle = new Bundle();

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // String.matches needs the whole key to match, which is why the patterns here end
                // in ".*".
                if (key.matches(regex)) {
                    matchingBundle.putString(key, bundle.getString(key));
                }
            }
        }

        return matchingBundle;
    }

    protected Bundle filterExtensionsToBundle(String regex, List<Extension> extensions) {

        Bundle matchingBundle = new Bundle();

        if (extensions != null) {
            for (Extension ext : extensions) {
                if (ext.id.matches(regex)) {
                    matchingBundle.putString(ext.id, ext.data);
                }
            }
        }

        return matchingBundle;
    }

    @Override
    public String getOrStorePreference(String key, String defaultValue) {

        // The default preferences of the SDK's stored Context are used.
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(SdkState.getInstance().getContext());

        boolean canStore = true;

        // Cases: an extension value "x" is written and returned; with none but a stored "y", "y"
        // is returned without writing; with neither, the default is written and returned.
        String value = getStringOrDefault(key, null);
        if (value == null) {

            value = sharedPref.getString(key, null);
            if (value == null) {
                value = defaultValue;
            }
            else {
                canStore = false;
            }
        }

        if (canStore) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.apply();
        }

        return value;
    }

    @Override
    public Extension[] getAllExtensions() {

        // The request bundle is included only when com.qualevik.sdk.initParamsToServer is "true". Auth
        // extensions are left out here but are hashed into the digest. Returns null rather than an
        // empty array.
        List<Extension> allExtensions = new ArrayList<Extension>();

        // Both a request bundle and the init-parameters switch are needed to include its entries.
        if (requestBundle != null) {
            if (shouldSendInitParams()) {
                copyBundle(requestBundle, allExtensions);
            }
        }

        if (extensions != null) {
            allExtensions.addAll(extensions);
        }

        if (customExtensions != null) {
            allExtensions.addAll(customExtensions);
        }

        if (daonExtensions != null) {
            allExtensions.addAll(daonExtensions);
        }

        if (responseExtensions != null) {
            allExtensions.addAll(responseExtensions);
        }

        // Order is request bundle, configured, custom, daon, response; an empty result is returned
        // as null.
        if (allExtensions.size() == 0) {
            allExtensions = null;
        }

        if (allExtensions != null) {
            return allExtensions.toArray(new Extension[allExtensions.size()]);
        }

        return null;
    }

    @Override
    public boolean hasCustomExtension(String id) {

        if (id == null) {
            return false;
        }

        // Null customExtensions, before any addCustomExtensions call, means false.
        return customExtensions != null && findExtension(id, customExtensions) != null;
    }

    @Override
    public byte[] getExtensionsDigestTlv(Authenticator authenticator) {

        try {
            // Nothing to hash gives null, so no digest TLV is produced.
            byte[] extensionBytes = getExtensionBytes(authenticator);

            if (extensionBytes == null || extensionBytes.length == 0) {
                return null;
            }

            // Layout: the non-critical tag, a length, then an inner TLV pair with the id
            // "com.qualevik.sdk.extensionsHash" and the hash. Any failure is rethrown as a
            // RuntimeException.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(TlvUtils.toBytes(TlvTag.TAG_EXTENSION_NON_CRITICAL.value));

            byte[] extBytes = buildExtensionsHashTlv(authenticator, extensionBytes);
            // The outer length covers the whole inner id and data pair built below.
            stream.write(TlvUtils.toBytes(extBytes.length));
            stream.write(extBytes);

            return stream.toByteArray();
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to create extension digest extension TLV.", e);
        }
    }

    @Override
    public void reset() {

        // Clears every list and the encryption state; keyResolver and the SecureRandom are kept.
        requestBundle = null;
        extensions = null;
        customExtensions = null;
        daonExtensions = null;
        responseExtensions = null;
        authExtensions = null;

        piiEncryptor = null;
        encrypted = false;
    }

    /**
     * Each entry contributes its id bytes then its data bytes with no separators, in the same list
     * order as getAllExtensions, then this authenticator's stored extensions; e.g. {a:1} then
     * {b:2} gives "a1b2".
     */
    protected byte[] getExtensionBytes(Authenticator authenticator) throws Exception {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (requestBundle != null) {
            if (shouldSendInitParams()) {
                stream.write(serializeBundle(requestBundle));
            }
        }

        if (extensions != null) {
            stream.write(serializeExtensions(extensions));
        }

        if (customExtensions != null) {
            stream.write(serializeExtensions(customExtensions));
        }

        if (daonExtensions != null) {
            stream.write(serializeExtensions(daonExtensions));
        }

        if (responseExtensions != null) {
            stream.write(serializeExtensions(responseExtensions));
        }

        if (authExtensions != null) {
            // An aaid with nothing stored gives a null list, which serializeExtensions turns into
            // no bytes.
            stream.write(serializeExtensions(authExtensions.get(authenticator.getAaid())));
        }

        return stream.toByteArray();
    }

    protected boolean shouldSendInitParams() {

        return (Boolean.parseBoolean(
            getStringOrDefault("com.qualevik.sdk.initParamsToServer", "false")));
    }

    protected byte[] serializeExtensions(List<Extension> extensions) throws Exception {

        if (extensions == null) {
            return new byte[0];
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        for (Extension extension : extensions) {
            // getBytes uses the platform default charset.
            stream.write(extension.id.getBytes());
            stream.write(extension.data.getBytes());
        }

        return stream.toByteArray();
    }

    protected byte[] serializeBundle(Bundle bundle) throws Exception {

        if (bundle == null) {
            return new byte[0];
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        for (String key : bundle.keySet()) {
            stream.write(key.getBytes());
            stream.write(bundle.getString(key).getBytes());
        }

        return stream.toByteArray();
    }

    protected byte[] buildExtensionsHashTlv(Authenticator authenticator, byte[] extensionBytes) throws Exception {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Two inner TLVs follow: the extension id and the hash as extension data, each with its
        // own length.
        stream.write(TlvUtils.toBytes(TlvTag.TAG_EXTENSION_ID.value));

        byte[] extId = "com.qualevik.sdk.extensionsHash".getBytes();
        stream.write(TlvUtils.toBytes(extId.length));
        stream.write(extId);

        stream.write(TlvUtils.toBytes(TlvTag.TAG_EXTENSION_DATA.value));
        byte[] hashed = hashExtensions(authenticator, extensionBytes);
        stream.write(TlvUtils.toBytes(hashed.length));
        stream.write(hashed);

        return stream.toByteArray();
    }

    protected byte[] hashExtensions(Authenticator authenticator, byte[] extensionBytes) throws Exception {

        // The hash comes from CryptoUtils, given the authenticator's authentication algorithm and
        // the serialised bytes.
        return CryptoUtils.sha256(authenticator.getAuthenticationAlgorithm(), extensionBytes);
    }

    public KeyResolver getKeyResolver() {
        return this.keyResolver;
    }

    @NonNull
    @Override
    public Bundle extractResponseBundle(String responseData, String otherAuthenticatorUf)  {

        // The response must hold exactly one UAF message; anything else fails as a protocol error.
        final UafProtocolMessageBase[] responseMsg = UafMessageUtils.validateUafMessage(responseData, UafMessageUtils.OpDirection.Response, null);
        if (responseMsg.length != 1) {
            Logger.error("Invalid number of UAF messages in the request.");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        final int msgIndex = UafMessageUtils.getMostPreferredMessageIndex(responseMsg);
        final UafProtocolMessageBase message = responseMsg[msgIndex];

        // Just get the Extensions that relate to the other authenticator
        String regex = "^" + "com.qualevik".replace(".", "\\.") + "\\." + otherAuthenticatorUf + "\\..*";
        Bundle extsBundle = new Bundle();
        // Matching uses the same anchored prefix pattern as the header lookups, but with no key
        // resolution.
        for (Extension ext : message.header.exts) {
            if (ext.id.matches(regex)) {
                extsBundle.putString(ext.id, ext.data);
            }
        }

        // Remove the prefix from the keys of the Extensions so that we can give them back to the other
        // authenticator in a way it understands.
        extsBundle = stripPrefix("com.qualevik." + otherAuthenticatorUf + ".", extsBundle);

        return extsBundle;
    }

    /**
     * Created on first use and kept across reset.
     */
    private SecureRandom getSecureRandom() {

        if (random == null) {
            random = new SecureRandom();
        }

        return random;
    }


    /**
     * Maps "x.y" to "com.qualevik.x.y", the form getPrefixedBundle filters on.
     */
    private class DaonPrefixer implements KeyTransformer {
        @Override
        public String transform(String key) {
            return "com.qualevik." + key;
        }
    }

    /**
     * Used by copyBundleWithKeyMapping, where a null transformer leaves keys unchanged.
     */
    private interface KeyTransformer {
        String transform(String key);
    }
}

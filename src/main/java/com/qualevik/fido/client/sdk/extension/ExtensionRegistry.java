package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Extension;

/**
 * Settings lookup and extension store for one request. reset() empties it for the next.
 */
public interface ExtensionRegistry {

    /**
     * Sets the extensions
     * <p>
     * Copies of the given extensions are kept. <em>Items in this list are removed when
     * response or custom extensions with the same id replace them.</em>
     *
     * @param extensions the extensions.
     */
    void setExtensions(Extension[] extensions);

    /**
     * Sets the request bundle.
     * <p>
     * Keeps the bundle coming into the SDK as a parameter for later use.
     *
     * @param requestBundle the bundle coming into the SDK from the client.
     */
    void setRequestBundle(Bundle requestBundle);

    /**
     * Replaces the extensions held for aaid with those built from bundle. The "key.attestation"
     * entry is removed from bundle and becomes the key attestation extension only when that is
     * enabled. Other entries are kept with a "com.qualevik." prefix unless Daon extensions are
     * switched off. A null bundle changes nothing already stored.
     */
    void storeAuthExtensions(String aaid, String uf, Bundle bundle);

    /**
     * Add the Extensions for Daon to the Extension Registry.
     * <p>
     * Nothing is added when Daon extensions are switched off.
     *
     * @param bundle the Daon Extensions data to add to the Extension Registry.
     */
    void addDaonExtensions(Bundle bundle);

    /**
     * Gets the header bundle.
     * <p>
     * This will get the header fields from the request bundle and from the extensions, plus the license.
     * N.B. the bundle return from this method, will <em>not</em> contain the prefix.
     * The <code>uf</code> string gives the initial part of the string to be used to find the
     * fields to be included in the header.
     *
     * @param uf the first part of the name to prefix the fields with. Note the "com.qualevik" portion of the
     *           prefix will be added by this method and <em>should not</em> be included in the parameter
     * @return bundle that contains the header fields and values.
     */
    Bundle getHeaderBundle(String uf);

    /**
     * Get a String from the Extensions.
     * <p>
     * The extensions and then the request bundle are asked for the value against the given name.
     *
     * @param param the name for which the value is to be returned.
     * @param defaultValue the value to return if no String value can be found against <code>param</code>
     * @return the String value associated with <code>param</code> <em>or</em> <code>defaultValue</code> if the
     * value cannot be found.
     */
    String getStringOrDefault(String param, String defaultValue);

    /**
     * Passes the response extensions to PII encryption, if it is enabled.
     */
    void filterResponseExtensions();

    /**
     * Adds Extensions that are to go to the server in the response.
     * <p>
     * Configured extensions with the same ids are removed.
     *
     * @param bundle the Extensions data to add to the Response.
     */
    void addResponseExtensions(Bundle bundle);

    /**
     * Adds custom Extensions
     * <p>
     * This adds custom Extensions to be sent to the server. A configured extension with the same id
     * but different data is removed; one with the same data is kept instead of the custom one.
     *
     * @param extensions Extensions array to be added to the Extension Registry
     */
    void addCustomExtensions(Extension[] extensions);

    /**
     * Extract a specific Extension
     * <p>
     * Gets the Extensions from the header of a FIDO response message whose names start with
     * "com.qualevik." followed by <code>additionPrefix</code>. That prefix is removed from the keys.
     *
     * @param responseData a FIDO response message
     * @param additionPrefix a String used to further restrict the Extensions extracted from the response message
     * @return a Bundle containing the matching Extensions as key/value pairs.
     */
    Bundle extractResponseBundle(String responseData, String additionPrefix);

    /**
     * Get all of the Extensions
     * <p>
     * This gets the Extensions in the Extension Registry. The Extension Registry can include
     * request parameters and any custom Extensions added to it.
     *
     * @return all Extensions data, or <code>null</code> if there are none.
     */
    Extension[] getAllExtensions();

    /**
     * Check to see whether the extension is one of the custom extensions.
     *
     * @param extensionId the id of the extension to test.
     *
     * @return <code>true</code> if a custom extension with this id exists,
     * <code>false</code> if it does not.
     */
    boolean hasCustomExtension(String extensionId);

    /**
     * Returns the digest calculated of extensions
     * <p>
     * This hashes all extensions in the registry and returns the hash as a TLV.
     *
     * @return the TLV with the hash of the extensions values, or <code>null</code> if there is nothing to hash.
     */
    byte[] getExtensionsDigestTlv(Authenticator authenticator);

    /**
     * Get or store Preference.
     * <p>
     * A value found in the Extensions is stored as the preference and returned. Otherwise the stored
     * preference is returned, or, if there is none, the default value is stored and returned.
     *
     * @param param the name of the data to store/retrieve
     * @param defaultValue the default value if there is no preference already stored against the param name.
     * @return the value from the Extensions, the preference or the default value.
     */
    String getOrStorePreference(String param, String defaultValue);

    /**
     * Gets Extensions that match the regular expression
     * <p>
     * All the request bundle entries and Extensions that match the expression are returned.
     *
     * @param regex the regular expression string to match against.
     *
     * @return Extensions data that match the regular expression.
     */
    Bundle getMatchingBundle(String regex);

    /**
     * Gets the extensions associated with the given aaid
     * <p>
     * When an extension is returned from an Authenticator, they are stored by AAID.
     * This method returns the extensions associated with the given AAID.
     *
     * @param aaid a String identifying the authenticator
     * @return Extension array that contains the extensions returned from the authenticator.
     */
    Extension[] getAuthExtensions(String aaid);

    /**
     * Drops all request state: every list, the request bundle and the PII encryption state start
     * empty again.
     */
    void reset();

    /**
     * Applies the same prefix filtering and stripping as getHeaderBundle to the given bundle
     * instead of the request. Entries under uf override those under its resolved name, and no
     * license is added.
     */
    Bundle getPrefixedBundle(String uf, Bundle logBundle);
}

package com.qualevik.fido.client.sdk.state;

/**
 * This interface is used to determine the validity of keys and to get a list of keys for AAID and AAID/appId pairs.
 */
public interface KeyRepository {

    /**
     * Determines if there are any valid keys for a specific AAID. When called, searches the key
     * associated with the given AAID for validity.
     * @param aaid The AAID
     * @return true if a VALID (non-invalidated) key (or no key) is associated with the specified
     * AAID, otherwise false.
     */
    boolean hasValidKeys(String aaid);

    /**
     * Determines if there are any valid keys for a specific AAID and appId pair. When called, search the key
     * associated with the given AAID/appId for validity.
     * @param aaid The AAID.
     * @param appId The appId.
     * @return true if a VALID (non-invalidated) key (or no key) is associated with the specified
     * AAID and appId pair, otherwise false.
     */
    boolean hasValidKeys(String aaid, String appId);

    /**
     * Get all the keys bound to a particular AAID.
     * @param aaid An AAID.
     * @return A {@link Keys} object containing all the {@link Key} objects for the AAID.
     */
    Keys getKeys(String aaid);

    /**
     * Get all the keys for a particular AAID and appId pair.
     * @param aaid An AAID.
     * @param appId An appId.
     * @return A {@link Keys} object containing all the {@link Key} objects for the AAID/appId pair.
     */
    Keys getKeys(String aaid, String appId);
}

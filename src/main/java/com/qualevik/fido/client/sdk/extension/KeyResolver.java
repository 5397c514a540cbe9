package com.qualevik.fido.client.sdk.extension;

/**
 * Resolves keys
 * <p>
 * Certain keys can have another name to represent them.
 * This interface describes a way of resolving from one name to the other.
 */
public interface KeyResolver {

    /**
     * Resolves the passed in key to something else.
     *
     * @param key the key to attempt to resolve.
     *
     * @return another key representing the resolved key.
     */
    String resolveKey(String key);
}

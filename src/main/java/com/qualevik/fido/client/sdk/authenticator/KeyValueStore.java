/*
 * Minimal string store that ClientDiscovery reads AAID-to-client-ID pins from.
 */
package com.qualevik.fido.client.sdk.authenticator;

public interface KeyValueStore {
    
    void putValue(String key, String value);
    
    String getValue(String key);

}

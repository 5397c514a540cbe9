package com.qualevik.fido.client.sdk.state;

/**
 * This interface is used to reenrol an authenticator.
 */
public interface ReenrolHandler {

    /**
     * Reenrol for an authenticator.
     * @param aaid The AAID of the authenticator to reenrol.
     * @param username The username of the user whose key/device is to be reenrolled.
     * @param appId The appId bound to the key/device to be reenrolled.
     */
    void reenrol(String aaid, String username, String appId);
}

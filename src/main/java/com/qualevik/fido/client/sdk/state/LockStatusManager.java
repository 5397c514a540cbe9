package com.qualevik.fido.client.sdk.state;

import com.qualevik.fido.client.sdk.core.IFidoSdk;

/**
 * This interface is used to manage the lock state of an authenticator.
 */
public interface LockStatusManager {

    /**
     * Gets the status of the lock state of the specified authenticator.
     * @param aaid The AAID
     * @return An IFidoSdk.LockStatus.
     */
    IFidoSdk.LockStatus getLockStatus(String aaid);

    /**
     * Reenrol for a key/device.
     * @param aaid The AAID of the authenticator to reenrol.
     * @param username The username of the user whose key/device is to be reenrolled.
     * @param appId The appId bound to the key/device to be reenrolled.
     */
    void reenrol(String aaid, String username, String appId);
}

package com.qualevik.fido.client.sdk.core;

/**
 * Told when one more failed attempt will lock the user out.
 */
public interface IUserLockWarningListener {

    void onUserLockWarning();
}

/*
 * Common shape of an outcome: an exception on failure, or the lock state reached.
 */
package com.qualevik.sdk.authenticator.controller;

public interface LockResult {
    Exception getException();
    ClientLockingProtocol.LockInfo getLockInfo();
}

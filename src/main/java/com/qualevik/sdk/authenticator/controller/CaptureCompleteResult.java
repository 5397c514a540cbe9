package com.qualevik.sdk.authenticator.controller;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;

/**
 * Result handed to CaptureCompleteListener. type holds one of the Type strings, and info starts
 * empty and is filled by the sender.
 */
public class CaptureCompleteResult implements LockResult {
    /**
     * Returned directly by getInfo, so callers add entries in place.
     */
    private final Bundle info = new Bundle();
    private final String type;
    private final AuthenticatorError error;
    private final Exception exception;
    private ClientLockingProtocol.LockInfo lockInfo;

    /**
     * The types of uses cases that can be returned.
     */
    public interface Type {

        /**
         * Returned when an error occurs locally on the client.
         */
        String CLIENT_ERROR = "ClientError";

        /**
         * Returned internally to indicate a client controller capture has failed.
         */
        String CLIENT_VALIDATION_ERROR = "ClientValidationError";

        /**
         * Returned after finishing validation on the server back end.
         */
        String SERVER_VALIDATION_ERROR = "ServerValidationError";

        /**
         * Returned when the capture is terminated.
         */
        String TERMINATE_FAILURE = "TerminateFailure";

        /**
         * Returned when the capture is terminated.
         */
        String TERMINATE_SUCCESS = "TerminateSuccess";
    }

    /**
     * Keys for use in the info bundle.
     */
    public interface InfoKey {

        /**
         * Returned when an attempt fails. The value in the Bundle will be
         * an {@link Boolean}.
         */
        String IS_WARN_ATTEMPT = "isWarnAttempt";

        /**
         * Returned when a verification failure occurs. The value in the
         * Bundle will be an {@link Integer} indicating the number of verification attempts remaining.
         */
        String RETRIES_REMAINING = "RetriesRemaining";
    }

    /**
     * error and exception may both be null; the shorter constructors pass null for them.
     */
    public CaptureCompleteResult(final String type, final AuthenticatorError error, final Exception exception) {
        super();

        this.type = type;
        this.error = error;
        this.exception = exception;
    }

    public boolean isAuthenticatorLocked() {
        // False when no LockInfo is set. Otherwise every state but UNLOCKED counts as locked,
        // including a null state.
        return lockInfo != null && lockInfo.getState() != Authenticator.Lock.UNLOCKED;
    }

    public CaptureCompleteResult(final String type, final AuthenticatorError error) {
        this(type, error, null);
    }

    public CaptureCompleteResult(final String type) {
        this(type, null,null);
    }

    public AuthenticatorError getError() {
        return error;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    public Bundle getInfo() {
        return info;
    }

    @Override
    public ClientLockingProtocol.LockInfo getLockInfo() {
        return lockInfo;
    }

    public String getType() {
        return type;
    }

    public void setLockInfo(ClientLockingProtocol.LockInfo lockInfo) {
        this.lockInfo = lockInfo;
    }
}

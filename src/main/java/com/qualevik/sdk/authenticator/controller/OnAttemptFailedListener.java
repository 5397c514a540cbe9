/*
 * Callback for the end of a failed-attempt update, carrying either the resulting lock state or an
 * exception.
 */
package com.qualevik.sdk.authenticator.controller;

public interface OnAttemptFailedListener {
    /**
     * BaseClientCaptureController's task fills one of the two: lock info on success, or an
     * exception with null lock info on failure.
     */
    class OnAttemptFailedResult implements LockResult {
        private Exception exception;
        private ClientLockingProtocol.LockInfo lockInfo;

        public OnAttemptFailedResult(final ClientLockingProtocol.LockInfo lockInfo, final Exception e) {
            this.lockInfo = lockInfo;
            this.exception = e;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public ClientLockingProtocol.LockInfo getLockInfo() {
            return lockInfo;
        }
    }

    void onAttemptFailedComplete(OnAttemptFailedResult result);
}

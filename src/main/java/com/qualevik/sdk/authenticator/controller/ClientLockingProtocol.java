package com.qualevik.sdk.authenticator.controller;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;

/**
 * Defines the APIs required for a controller which performs capture locally on the client.
 */
public interface ClientLockingProtocol {

    /**
     * Used to get the current attempt (the next attempt to be made).
     * @return The current attempt (the next attempt to be made).
     */
    int getCurrentAttempt();

    /**
     * Used to get the lock information for the current controller instance.
     * @return The lock information for the current controller instance.
     */
    LockInfo getLockInfo();

    /**
     * Used to get the current maximum attempts to capture.
     * @return The current maximum attempts to capture.
     */
    int getMaxAttempts();

    /**
     * Used to indicate if the capture will complete when the locked state is entered.
     * @return True if the capture will complete when the locked state is entered, otherwise false.
     */
    boolean isCompleteCaptureOnLock();

    /**
     * Used to indicate if a warning attempt should be triggered.
     * @return True if a warning attempt should be triggered, otherwise false.
     */
    boolean isWarnAttempt();

    /**
     * Used to indicate that an attempt has failed.
     * @param params An optional Bundle of parameters which will send in the resulting event.
     * @param listener The optional listener to indicate the result of the operation.
     */
    void onAttemptFailed(Bundle params, OnAttemptFailedListener listener);

    /**
     * Used to control whether the capture will shutdown when the lock state is entered.
     * @param completeCaptureOnLock The lock status.
     */
    void setCompleteCaptureOnLock(boolean completeCaptureOnLock);

    /**
     * Contains the lock information.
     */
    class LockInfo {
        /**
         * Null when built with the no-argument constructor.
         */
        private Authenticator.Lock state;
        /**
         * -1 means no temporary lock time; BaseClientCaptureController sets it only for a
         * TEMPORARY lock.
         */
        private int tempLockSeconds = -1;
        /**
         * -1 means unknown. Otherwise it holds what the storage isLockUntil call returned, stored
         * as is.
         */
        private long lockedUntil = -1;

        /**
         * Values are stored as given, with no range check.
         */
        public LockInfo(final Authenticator.Lock state, final int tempLockSeconds, final long lockedUntil) {
            this.state = state;
            this.tempLockSeconds = tempLockSeconds;
            this.lockedUntil = lockedUntil;
        }

        public LockInfo(final Authenticator.Lock state) {
            this.state = state;
        }

        public LockInfo() {
        }

        public long getIsLockedUntil() {
            return lockedUntil;
        }

        public int getSeconds() {
            return tempLockSeconds;
        }

        public Authenticator.Lock getState() {
            return state;
        }

        public void setIsLockedUntil(final long lockedUntil) {
            this.lockedUntil = lockedUntil;
        }

        public void setSeconds(final int tempLockSeconds) {
            this.tempLockSeconds = tempLockSeconds;
        }

        public void setState(final Authenticator.Lock state) {
            this.state = state;
        }
    }
}

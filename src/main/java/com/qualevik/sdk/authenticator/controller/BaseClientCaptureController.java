/*
 * Counts failed capture attempts for an authenticator that checks captures on the device, and
 * turns reaching the attempt limit into a stored lock. A failure goes through onAttemptFailed,
 * whose background task raises the global counter and the persisted per-authenticator counter,
 * asks storage to lock when the count equals getMaxAttempts, and reports the lock state back on
 * the main thread. The inner onAttemptFailed then passes that outcome to a CaptureCompleteListener
 * and, when locked and completeCaptureOnLock is set, ends the capture with error 7. Subclasses
 * supply getCounterStorageId, the preference key of the persisted counter.
 */
package com.qualevik.sdk.authenticator.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.GlobalAuthAttempts;
import com.qualevik.sdk.authenticator.common.R;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;

@SuppressWarnings("WeakerAccess")
public abstract class BaseClientCaptureController extends BaseCaptureController implements ClientLockingProtocol {

    /**
     * In-memory copy of the failure count; the background task writes it, the reset thread writes
     * it, and onCaptureComplete sets it to 0.
     */
    private int attemptCount = 0;
    /**
     * Defaults to true, so entering a lock ends the capture with an error unless a caller turns
     * this off.
     */
    private boolean completeCaptureOnLock = true;

    /**
     * Overwrites the UNLOCKED status that addFailedAttemptParams puts in, so it must run after
     * that method; tempLockSeconds is only added for a temporary lock.
     */
    protected void addFailedAttemptLockedParams(final Bundle params, final Authenticator.Lock lockState,
                                                final int tempLockSeconds) {
        params.putString("lockStatus", lockState.toString());
        if (lockState == Authenticator.Lock.TEMPORARY) {
            params.putInt("tempLockSeconds", tempLockSeconds);
        }
    }

    /**
     * attemptsRemaining is the limit minus the in-memory count: with the default limit of 5 and a
     * count of 2 it is 3.
     */
    protected void addFailedAttemptParams(final Bundle params) {
        params.putInt("attempt", attemptCount);
        params.putInt("attemptsRemaining", getMaxAttempts() - attemptCount);
        params.putInt("globalAttempt", GlobalAuthAttempts.getInstance().getValue());
        params.putString("lockStatus", Authenticator.Lock.UNLOCKED.toString());
    }

    /**
     * Persisted count plus one, giving the number of the next attempt: a stored 0 gives 1.
     */
    @Override
    public int getCurrentAttempt() {
        return SharedPreference.getInt(getContext(), getCounterStorageId()) + 1;
    }

    @Override
    public LockInfo getLockInfo() {
        // Falls back to PERMANENT when storage throws, so a failed lookup is reported as locked;
        // seconds and lockedUntil stay -1 unless the state is TEMPORARY.
        Authenticator.Lock lockState = Authenticator.Lock.PERMANENT;
        int tempLockSeconds = -1;
        long lockedUntil = -1;
        try {
            lockState = StorageUtils.getDefaultStorage(getContext()).isLocked(getAuthenticatorId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lockState == Authenticator.Lock.TEMPORARY) {
            try {
                tempLockSeconds = StorageUtils.getDefaultStorage(getContext()).getTempLockTime(getAuthenticatorId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                lockedUntil = StorageUtils.getDefaultStorage(getContext()).isLockUntil(getAuthenticatorId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new LockInfo(lockState, tempLockSeconds, lockedUntil);
    }

    @Override
    public int getMaxAttempts() {
        // Default is 5
        return getIntegerExtension("lock.max.attempts", 5);
    }

    /**
     *
     * @return the number of current attempts
     */
    protected int incrementAndGetAttempts() {
        // Read-modify-write on the persisted counter; the new value is both stored and returned,
        // so getCurrentAttempt reports one more afterwards.
        final String counterStorageId = getCounterStorageId();
        final int currentAttempt = SharedPreference.getInt(getContext(), counterStorageId) + 1;
        SharedPreference.putInt(getContext(), counterStorageId, currentAttempt);
        return currentAttempt;
    }

    @Override
    public boolean isWarnAttempt() {
        // Judged from the in-memory count, which the background task sets on each failure.
        return isWarnAttempt(attemptCount);
    }

    protected void notifyListenerOfFailedAttempt(final AuthenticatorError error, final Bundle params,
                                                 final LockInfo lockInfo, final CaptureCompleteListener listener ) {
        if (listener != null) {
            Log.d("DAON", "ctrlr notifyListenerOfFailedAttempt");
            CaptureCompleteResult result = new CaptureCompleteResult(CaptureCompleteResult.Type.CLIENT_VALIDATION_ERROR, error);
            result.setLockInfo(lockInfo);
            // getCurrentAttempt minus one is the stored count, so a limit of 5 with 2 stored
            // failures gives 3 retries; this runs before onPostExecute starts the reset thread, so
            // the stored count is still the incremented one.
            result.getInfo().putInt(CaptureCompleteResult.InfoKey.RETRIES_REMAINING, getMaxAttempts() - (getCurrentAttempt() - 1));
            result.getInfo().putBoolean(CaptureCompleteResult.InfoKey.IS_WARN_ATTEMPT, isWarnAttempt());
            // Caller params are added last, so they replace RETRIES_REMAINING or IS_WARN_ATTEMPT
            // if they use the same keys.
            result.getInfo().putAll(params);
            listener.onCaptureComplete(result);
        }

        // Runs even without a listener, so a lock still ends the capture.
        completeCaptureForLockState(lockInfo);
    }

    /**
     * Reports error 7 with the plain locked message; unlike a failed attempt, no retry count or
     * warning flag is added to the result.
     */
    protected void notifyListenerThatAuthenticatorIsLocked(final LockInfo lockInfo, final CaptureCompleteListener listener ) {
        final AuthenticatorError authError = new AuthenticatorError(7, getContext().getString(R.string.authenticator_locked));
        if (listener != null) {
            CaptureCompleteResult result = new CaptureCompleteResult(CaptureCompleteResult.Type.CLIENT_VALIDATION_ERROR, authError);
            result.setLockInfo(lockInfo);
            listener.onCaptureComplete(result);
        }

        if (completeCaptureOnLock) {
            completeCaptureWithError(authError);
        }
    }

    @Override
    public void onAttemptFailed(Bundle params, OnAttemptFailedListener listener) {
        Log.d("DAON", "ctrlr onAttemptFailed public call");
        // checkIfStarted runs on the calling thread before the task is queued; the listener is
        // called later from onPostExecute on the main thread.
        checkIfStarted();
        new OnAttemptFailedTask(params, listener).execute();
    }

    /**
     *  Called when the capture is completed
     * @throws Exception The exception thrown
     */
    @Override
    protected void onCaptureComplete() throws Exception {
        // Clears the in-memory count and the stored lock; the persisted counter is left alone here
        // and is cleared by resetAttemptsOnSuccess.
        clearCaptureData();

        // Reset the attempts
        attemptCount = 0;

        StorageUtils.getDefaultStorage(getContext()).resetLock(getAuthenticatorId());
    }

    @Override
    protected boolean preCompleteCapture(CaptureCompleteListener listener) {
        // If it's a registration th update the enrolled count
        if (isRegistration()) {
            try {
                StorageUtils.getDefaultStorage(getContext()).updateEnrollCount(getAuthenticatorId());
            } catch (Exception e) {
                Log.e("DAON", "Failed to update enrol count. Authenticator ID: " +
                        getAuthenticatorId(), e);
            }
        }
        return true;
    }

    // This can get called in a seperate thread
    protected boolean resetAttempts() {
        // Starts at PERMANENT so a storage error counts as locked and the counter is reset.
        Authenticator.Lock lockState = Authenticator.Lock.PERMANENT;
        try {
            lockState = StorageUtils.getDefaultStorage(getContext()).isLocked(getAuthenticatorId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // isUnlocked holds true when the stored state is TEMPORARY or PERMANENT; only then is the
        // persisted counter zeroed, so counting after a lock restarts at attempt 1.
        boolean isUnlocked = (lockState == Authenticator.Lock.TEMPORARY || lockState == Authenticator.Lock.PERMANENT);
        if (isUnlocked) {
            SharedPreference.putInt(getContext(), getCounterStorageId(), 0);
        }

        return isUnlocked;
    }

    @Override
    protected void resetAttemptsOnSuccess() {
        SharedPreference.putInt(getContext(), getCounterStorageId(), 0);
    }

    protected boolean isWarnAttempt(int curAttempt) {
        // True only on attempt 3 and only when more than three attempts are allowed: with a limit
        // of 5, attempt 3 warns; with a limit of 3, no attempt does.
        return ((getMaxAttempts() > 3) && (curAttempt == 3));
    }

    private void completeCaptureForLockState(LockInfo lockInfo) {
        // Does nothing for UNLOCKED or when completeCaptureOnLock is false; the message for a
        // temporary lock is formatted with its seconds.
        if (lockInfo.getState() != Authenticator.Lock.UNLOCKED && completeCaptureOnLock) {
            if (lockInfo.getState() == Authenticator.Lock.TEMPORARY) {
                completeCaptureWithError(new AuthenticatorError(7,
                        getContext().getString(R.string.authenticator_locked_temp, lockInfo.getSeconds())));
            } else if  (lockInfo.getState() == Authenticator.Lock.PERMANENT) {
                completeCaptureWithError(new AuthenticatorError(7,
                        getContext().getString(R.string.authenticator_locked)));
            }
        }
    }

    /**
     * Links the listener-based failure API to a CaptureCompleteListener: an exception from the
     * task goes to throwCaptureCompleteException, otherwise the failure and its lock state are
     * reported.
     */
    protected void onAttemptFailed(final Bundle params, final AuthenticatorError error, final CaptureCompleteListener listener) {
        Log.d("DAON", "ctrlr onAttemptFailed inner call");
        // This will increment the failed attempts
        onAttemptFailed(params, new OnAttemptFailedListener() {
            @Override
            public void onAttemptFailedComplete(OnAttemptFailedResult result) {
                boolean failed = false;
                if (result.getException() != null) {
                    failed = true;
                    throwCaptureCompleteException(result.getException(),
                            getContext().getString(R.string.on_attempt_failed), listener);
                }

                if (!failed) {
                    notifyListenerOfFailedAttempt(error, params, result.getLockInfo(), listener);
                }
            }
        });
    }

    protected int getAttempts() {
        return attemptCount;
    }

    /**
     * Preference key of the persisted failure counter, read and written by getCurrentAttempt,
     * incrementAndGetAttempts and both reset methods.
     */
    protected abstract String getCounterStorageId();

    @Override
    public boolean isCompleteCaptureOnLock() {
        return completeCaptureOnLock;
    }

    @Override
    protected boolean isNotifyListenerOfClientCaptureComplete() {
        return true;
    }

    protected void setAttempts(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    @Override
    public void setCompleteCaptureOnLock(boolean completeCaptureOnLock) {
        this.completeCaptureOnLock = completeCaptureOnLock;
    }

    /**
     * Does the counting and lock update off the main thread and delivers the result in
     * onPostExecute; the request params are copied into a new Bundle together with the failure
     * details.
     */
    protected class OnAttemptFailedTask extends AsyncTask<Void, Void, OnAttemptFailedListener.OnAttemptFailedResult> {
        private final Bundle requestBundle;
        private final OnAttemptFailedListener listener;
        /**
         * Built in doInBackground and read in onPostExecute; it stays null if the task fails
         * before building it, and onPostExecute uses it only when there is no exception.
         */
        private Bundle attemptParams;

        public OnAttemptFailedTask(final Bundle requestBundle, OnAttemptFailedListener listener) {
            this.listener = listener;
            this.requestBundle = requestBundle;
        }

        @Override
        protected OnAttemptFailedListener.OnAttemptFailedResult doInBackground(Void... arg0) {
            try {
                // Initial state only; each branch below replaces it with the stored lock or
                // UNLOCKED.
                LockInfo lockInfo = new LockInfo(Authenticator.Lock.PERMANENT);
                GlobalAuthAttempts.getInstance().increment();

                // Update the number of attempts
                attemptCount = incrementAndGetAttempts();
                // Makes the new count visible to callers through the response extensions.
                getResponseExtensions().putInt("info.attempts", attemptCount);

                // Build the attempt params
                attemptParams = new Bundle();
                if (requestBundle != null) {
                    attemptParams.putAll(requestBundle);
                }
                addFailedAttemptParams(attemptParams);

                // Storage is asked to lock only when the count equals the limit, e.g. on the fifth
                // failure with a limit of 5; the reset after a lock then brings the count back to
                // 0.
                boolean lockoutThreshold = (attemptCount == getMaxAttempts());
                if (lockoutThreshold) {
                    // Update the locked status
                    int tempLockSeconds = -1;
                    final Authenticator.Lock lockState = StorageUtils.getDefaultStorage(getContext()).updateLock(getAuthenticatorId());
                    lockInfo.setState(lockState);
                    if (lockState == Authenticator.Lock.TEMPORARY) {
                        tempLockSeconds = StorageUtils.getDefaultStorage(getContext()).getTempLockTime(getAuthenticatorId());
                        lockInfo.setSeconds(tempLockSeconds);
                        lockInfo.setIsLockedUntil(
                                StorageUtils.getDefaultStorage(getContext()).isLockUntil(getAuthenticatorId()));
                    }
                    addFailedAttemptLockedParams(attemptParams, lockState, tempLockSeconds);

                    // Update whether the SDK is locked
                    boolean isLocked = (lockState == Authenticator.Lock.TEMPORARY || lockState == Authenticator.Lock.PERMANENT);
                    // info.locked is written only on the attempt that reaches the limit.
                    getResponseExtensions().putBoolean("info.locked", isLocked);
                } else {
                    // Not locked
                    lockInfo.setState(Authenticator.Lock.UNLOCKED);
                }

                return new OnAttemptFailedListener.OnAttemptFailedResult(lockInfo, null);
            } catch (Exception e) {
                // Any counter or storage error ends here: no lock info, and the cause wrapped in a
                // RuntimeException.
                return new OnAttemptFailedListener.OnAttemptFailedResult(null,
                        new RuntimeException("Failed to update lock status", e));
            }
        }

        @Override
        protected void onPostExecute(OnAttemptFailedListener.OnAttemptFailedResult result) {
            // The verification-failed event and the reset thread both need a successful task; the
            // listener is told in either case.
            if (result.getException() == null) {
                notifyVerificationAttemptFailed(attemptParams);
            }
            if (listener != null) {
                listener.onAttemptFailedComplete(result);
            }

            // Reset the retry attempt counter once the authenticator is locked.
            // Runs asynchronously.
            if (result.getException() == null) {
                // Uses a plain thread because resetAttempts reads storage; after a lock both the
                // persisted and in-memory counts return to 0.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (resetAttempts()) {
                            // Authenticator is locked so reset the count we keep in memory
                            attemptCount = 0;
                        }
                    }
                }).start();
            }
        }
    }

}

/*
 * Runs one silent passcode capture for registration or authentication. A start method stores the
 * caller's data and starts the timer. runProtocol then reads the passcode and, on a new thread,
 * builds a protocol payload, creates a key pair when registering, and has the encryptor write
 * capture data into resultBundle. finish stamps that bundle, saves it under "extensions" and posts
 * the callback to the main thread. Server replies arrive later through terminate or
 * onServerResponse, which reuse options, protocol and resultBundle from the start call, so a start
 * method must run first.
 */
package com.qualevik.sdk.authenticator.srp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.Extensions;
import com.qualevik.sdk.authenticator.capture.ados.CDEM1CaptureDataEncryptor;
import com.qualevik.sdk.authenticator.capture.ados.CaptureDataEncryptor;
import com.qualevik.sdk.authenticator.capture.ados.IServerAuthenticationErrorMapper;
import com.qualevik.sdk.authenticator.capture.ados.ServerAuthenticationErrorMapper;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.BundleUtils;
import com.qualevik.sdk.authenticator.util.StopWatch;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;

public class PasscodeTask {

    /**
     * Only SILENT_ENROL changes behaviour. Through isSilentEnrol it picks the payload kind and
     * makes error code 2002 instead of 2001.
     */
    public enum SilentMode{
        SILENT_ENROL,
        SILENT_VERIFY
    }

    private Context context;
    private Authenticator authenticator;
    private SilentMode mode;

    private Authenticator.AuthenticatorCallback callback;

    private String userId;
    private String[] authIds;
    private Bundle resultBundle;
    private Bundle options;

    /**
     * Runs from a start call to finish, where stop writes its reading into resultBundle.
     */
    private StopWatch timer = new StopWatch("info.time");
    private CaptureDataEncryptor dataEncryptor;
    private IServerAuthenticationErrorMapper errorMapper;
    /**
     * Chooses which success callback fires and whether a key pair is ensured. It is set apart from
     * mode, so the two can disagree.
     */
    private boolean registration;
    /**
     * Assigned on the worker thread and null until then; verifyMutualAuth skips the check while it
     * is null.
     */
    private Protocol protocol;

    public PasscodeTask(Authenticator authenticator, Context context, boolean registration, SilentMode mode) {
        dataEncryptor = new CDEM1CaptureDataEncryptor();
        errorMapper = ServerAuthenticationErrorMapper.getInstance();
        this.authenticator = authenticator;
        this.context = context;
        this.mode = mode;
        this.registration = registration;
    }

    /**
     * userId becomes the key-store alias in ensureKeyPair and is handed back in
     * onRegisterComplete. The work runs on a background thread, so most failures reach the
     * callback, not the caller.
     */
    public void startRegistration(String userId, Bundle options, Authenticator.AuthenticatorCallback callback) throws Exception {

        this.userId = userId;
        this.options = options;
        this.callback = callback;

        // Each start gets a new bundle, so entries from an earlier run are not carried into this
        // one's stored result.
        this.resultBundle = new Bundle();

        timer.start();
        runProtocol();
    }

    public void startAuthentication(final String[] userIds, final Bundle options, Authenticator.AuthenticatorCallback callback) throws Exception {

        // authIds is only passed back unchanged to onAuthenticateComplete; userId is not set on
        // this path.
        this.authIds = userIds;
        this.options = options;
        this.callback = callback;

        this.resultBundle = new Bundle();

        timer.start();
        runProtocol();
    }

    private void runProtocol() throws Exception {

        final String passcode = BundleUtils.getString(options, Extensions.VALUE, null);
        // A missing passcode fails on the calling thread, before any thread starts and without
        // finish. Nothing is stored and the timer is not stopped.
        if(passcode == null) {
            callback.onFailed(authenticator, 1009, "No passcode provided");
            return;
        }

        // Returns at once; the result comes later through finish.
        new Thread(new Runnable() {
            public void run() {

                try {
                    protocol = ProtocolFactory.create(authenticator.getID());
                    // The third argument is isSilentEnrol(), not the registration flag. For
                    // SrpProtocol, SILENT_ENROL gives a verifier and any other mode gives a client
                    // proof.
                    byte [] payload = protocol.getPayload(passcode, options, isSilentEnrol());

                    // Runs before encryption, so the key-store entries are already in resultBundle
                    // beside the capture output when finish stores it.
                    if(registration)
                        ensureKeyPair();
                    dataEncryptor.encryptCaptureData(payload, options, resultBundle);
                } catch(Exception e) {

                    Log.e("DAON", "SRP passcode registration exception: " + e.getMessage(), e);
                    // Every failure here, from a protocol, key store or encryptor, reports 2002
                    // whatever the mode.
                    finish(2002, e.getMessage());
                    return;
                }

                finish(0, null);
            }
        }).start();
    }

    /**
     * Called from the worker thread, or from whichever thread delivers a server response. The
     * callback is still always posted to the main looper.
     */
    protected void finish(final int errorCode, final String errorMessage) {
        try {
            // Rewritten on every finish with the current time in milliseconds as a decimal string.
            resultBundle.putString("token", String.valueOf(System.currentTimeMillis()));
            timer.stop(resultBundle);

            // Code 0 means success; only a non-zero code adds the error code and message entries.
            if (errorCode != 0) {
                resultBundle.putInt("info.error.code", errorCode);
                resultBundle.putString("info.error.message", errorMessage);
            }

            // Stored before the callback is posted, so the bundle is already saved when the caller
            // is notified.
            StorageUtils.setBundle(context, "extensions", resultBundle);

            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                public void run() {

                    notifyCallback(errorCode, errorMessage);
                }
            });
        } catch (final Exception e) {
            // If stamping or storing throws, the original code is replaced by 2002 in SILENT_ENROL
            // mode or 2001 otherwise, with the exception's message.
            String action = registration ? "registration" : "authentication";
            final int failureCode = isSilentEnrol() ? 2002 : 2001;

            Log.e("DAON", "Unexpected " + action + " error: " + e.getMessage(), e);
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                public void run() {
                    notifyCallback(failureCode, e.getMessage());
                }
            });
        }
    }

    /**
     * Calls the callback on the current thread. finish reaches it through the main looper, while
     * cancel calls it directly.
     */
    private void notifyCallback(final int errorCode, final String errorMessage) {
        if (errorCode == 0)
            if(registration)
                callback.onRegisterComplete(authenticator, userId);
            else
                callback.onAuthenticateComplete(authenticator, authIds);
        else
            callback.onFailed(authenticator, errorCode, errorMessage);
    }

    /**
     * Asks for an EC key store and passes keyStoreOrder through only when the caller gave one.
     */
    private void ensureKeyPair() throws Exception {

        // Configure and obtain key store object
        Bundle storeConfig = new Bundle();
        storeConfig.putString("key.property.algorithm", "EC");
        String keyStoreOrderParam = BundleUtils.getString(options, "keyStoreOrder", null);
        if(keyStoreOrderParam != null) {
            storeConfig.putString("keyStoreOrder", keyStoreOrderParam);
        }
        SecureKeyStore keyStore = SecureStorageFactory.getKeyStoreInstance(context, storeConfig);

        // Check if key pair already created
        if (keyStore.hasKey(userId)) {
            return;
        }
        Bundle keyCreationParams = new Bundle();
        // The challenge arrives as Base64 and is decoded to raw bytes. Only when it is present is
        // attestation asked for and reported.
        String encodedChallenge = BundleUtils.getString(options, "key.attestation.challenge", null);
        if (encodedChallenge != null) {
            byte[] challenge = Base64.decode(encodedChallenge, Base64.DEFAULT);
            keyCreationParams.putByteArray("key.property.attestation.challenge", challenge);
        }

        // Create key pair
        keyStore.createKeyPair(userId, keyCreationParams);

        if (encodedChallenge != null) {
            // Get key attestation
            String keyAttestationData = keyStore.getKeyAttestationData(userId);
            if (keyAttestationData != null) {
                resultBundle.putString("key.attestation", keyAttestationData);
            } else {
                // When the store returns no attestation data, the entry is still written with the
                // fixed value "p", so it is present whenever a challenge was sent.
                resultBundle.putString("key.attestation", "p");
            }
        }

        // Keep record of key store
        resultBundle.putString("keyStoreType", keyStore.getType());
        resultBundle.putString("dataStoreType", getDataStoreType());
    }
    private String getDataStoreType() throws Exception {
        String dataStoreType =	StorageUtils.getEnrolmentStorageType(context, authenticator.getID());
        // A store with no recorded enrolment type is reported as "None".
        if (dataStoreType == null) {
            dataStoreType = "None";
        }
        return dataStoreType;
    }
    protected boolean isSilentEnrol() {
        return mode == SilentMode.SILENT_ENROL;
    }

    /**
     * A null bundle does nothing: no callback fires. Otherwise the server values are merged into
     * options, with the server's values replacing the caller's on shared keys.
     */
    public void onServerResponse(@Nullable Bundle bundle) {

        if(bundle != null) {

            options.putAll(bundle);
            int authStatusCode = BundleUtils.getInt(options, "authStatusCode", -1);
            // A reply without authStatusCode ends with code 2 and a fixed message.
            if(authStatusCode == -1) {
                finish(2, ERROR_MSG_AUTH_STATUS_MISSING);
            } else {

                // retries remaining is read but not used
                int enrolmentRetriesRemaining = BundleUtils.getInt(options, "retriesRemaining", -1);
                // Any status code that is present ends in a failure callback; this method has no
                // success path. For example, status 1004 outside SILENT_ENROL calls finish(2001,
                // mapped message).
                int errorCode = isSilentEnrol() ? 2002 : 2001;
                String errorMessage =  getErrorMessage(authStatusCode);
                finish(errorCode, errorMessage);
            }
        }
    }
    private static final String ERROR_MSG_AUTH_STATUS_MISSING = "ADoS Authentication Status Code is missing.";
    private String getErrorMessage(int authStatusCode) {

        return errorMapper.getErrorString(context, authStatusCode);
    }

    public void terminate(boolean status, @Nullable Bundle bundle, Authenticator.TerminateCallback terminateCallback) {

        // A server success whose mutual check fails is handled as a server reply. A failed status,
        // or a success that passes the check, clears the capture entries and completes
        // termination.
        if(status && !verifyMutualAuth(bundle)) {
            onServerResponse(bundle);
        } else {
            // remove the capture keys from the stored extensions
            clearStoredKeys();
            terminateCallback.onTerminateComplete();
        }
    }


    private void clearStoredKeys() {

        // Only these four entries are removed from the stored "extensions" bundle; token, timing
        // and key-store entries stay.
        String[] keys = new String[] {
                "capture.schemeId",
                "capture.iv",
                "capture.data",
                "capture.cdek"};
        StorageUtils.clearKeysFromBundle(context, "extensions", keys);
    }

    private boolean verifyMutualAuth(Bundle server) {

        // With no protocol yet, this returns true and so counts as passed.
        if(protocol != null && !protocol.verifyMutual(options, server)) {
            Log.e("DAON", "SRP passcode mutual authentication failed");
            server.putString("authStatusCode", "1004");
            return false;
        }

        return true;
    }

    /**
     * Reports code 5 at once on the calling thread and leaves the worker thread and the stored
     * bundle alone.
     */
    public void cancel() {
        notifyCallback(5, "Silent SRP authentication cancelled");
    }
}

package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.srp.Protocol;
import com.qualevik.sdk.authenticator.srp.ProtocolFactory;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.lambdaworks.crypto.SCrypt;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Base class for implementation of the passcode capture fragment.
 */

public abstract class PasscodeFragment extends CaptureFragment {

    private IPasscodeRestrictionsManager localPasscodeRestrictionsManager;
    private Delay finishDelay = Delay.DEFAULT;
    private Protocol srpClient;

    /**
     * MATCH_ON_SERVER marks a result decided later by the server; MATCH and NO_MATCH are local
     * decisions.
     */
    static protected enum MatchResult {
        MATCH_ON_SERVER,
        EMPTY_PASSCODE,
        NO_MATCH,
        MATCH,
        MATCH_FAILED;
    }

    /**
     * Allows implementations to control the time to allow to elapse before the fragment
     * is finished, for example when calling {@link CaptureFragment#captureFailed(int, String, Delay)}.
     * Can be used, for example, to allow time to display a completion or
     * failure message to the user.
     * @return  The delay type
     */
    public Delay getFragmentFinishDelay() {
        return finishDelay;
    };

    /**
     * Gets the {@link IPasscodeRestrictionsManager} for the passcode capture in progress.
     * @return The IPasscodeRestrictionsManager
     */
    protected IPasscodeRestrictionsManager getPasscodeRestrictionsManager() {
        return localPasscodeRestrictionsManager;
    }

    /**
     * Sets the {@link IPasscodeRestrictionsManager} for the passcode capture in progress.
     * @param value The IPasscodeRestrictionsManager
     */
    protected void setPasscodeRestrictionsManager(IPasscodeRestrictionsManager value) {
        localPasscodeRestrictionsManager = value;
    }

    /**
     * Allows implementations to control the time to allow to elapse before the fragment
     * is finished, for example when calling {@link CaptureFragment#captureFailed(int, String, Delay)}.
     * Can be used, for example, to allow time to display a completion or
     * failure message to the user.
     * @param value The delay type
     */
    public void setFragmentFinishDelay(Delay value) {
        finishDelay = value;
    }

    private void verifyAndReenrol(String currentPasscode, String newPasscode) throws Exception {

        byte[] currentData;
        byte[] newData;
        byte[] metadata;

        // STANDARD authenticators cannot re-enrol here. The exception reaches
        // verifyAndReenrolPasscode, which reports it as error 2002.
        if (getType() == Authenticator.Type.STANDARD) {

            throw new UnsupportedOperationException("Standard authenticator does not support verify and reenrol");

        } else {

            // Each call replaces srpClient. validateAdosSuccessResponse checks the server reply
            // against whichever client was created last.
            srpClient = ProtocolFactory.create(getAuthenticatorID());

            // The current passcode is built with the enrol flag false and the new one with it
            // true. The current passcode's request data is then sent as metadata alongside the new
            // enrolment data.
            currentData = srpClient.getPayload(currentPasscode, getExtensions(), false);
            newData = srpClient.getPayload(newPasscode, getExtensions(), true);

            metadata = currentData;

            completeCaptureAndRegisterKeys(newData, metadata, getRegistrationCompleteMessageId(), getRegistrationFailedMessageId(), getFragmentFinishDelay());
        }
    }

    private void enrolPasscode(String passcode) throws Exception {

        byte[] data;
        if (getType() == Authenticator.Type.STANDARD) {

            storePasscodeHash(passcode);
            completeRegistration(getRegistrationCompleteMessageId(), getRegistrationFailedMessageId(), getFragmentFinishDelay());

        } else {

            srpClient = ProtocolFactory.create(getAuthenticatorID());

            data = srpClient.getPayload(passcode, getExtensions(), true);

            completeCaptureAndRegisterKeys(data, getRegistrationCompleteMessageId(), getRegistrationFailedMessageId(), getFragmentFinishDelay());

        }
    }

    private void storePasscodeHash(String passcode) throws Exception {

        byte[] hash;
        byte[] salt;
        byte[] storage;

        salt = new byte[64];

        new SecureRandom().nextBytes(salt);
        // checkPasscode uses the same scrypt parameters (N=64, r=4, p=1, 32-byte output) and the
        // 64-byte salt. Changing them in one place only makes every stored passcode fail to match.
        hash = SCrypt.scrypt(passcode.getBytes(), salt, 64, 4, 1, 32);

        // Stored as 64 bytes of salt followed by 32 bytes of hash
        storage = new byte[96];
        System.arraycopy(salt, 0, storage, 0, 64);
        System.arraycopy(hash, 0, storage, 64, 32);

        StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorID()).write("daon.passcode2", Base64.encodeToString(storage, Base64.DEFAULT));
    }

    private boolean checkPasscode(String passcode) throws Exception {

        String
                value;

        // An entry under "daon.passcode" is compared as stored text and wins first.
        // storePasscodeHash only ever writes "daon.passcode2".
        value = StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorID()).read("daon.passcode");
        if (value != null && passcode.equals(value)) {
            return true;
        }

        value = StorageUtils.getEnrolmentStorage(getContext(), getAuthenticatorID()).read("daon.passcode2");
        if (value != null) {

            byte[]
                    hash2,
                    hash3,
                    storage;

            // The decoded value must hold at least 96 bytes: 64 of salt, then 32 of hash. A
            // shorter value makes arraycopy throw, and authenticatePasscode turns that into
            // MATCH_FAILED with error 2001.
            storage = Base64.decode(value, Base64.DEFAULT);

            hash2 = new byte[64];
            hash3 = new byte[32];
            System.arraycopy(storage, 0, hash2, 0, 64);
            System.arraycopy(storage, 64, hash3, 0, 32);

            return Arrays.equals(hash3, SCrypt.scrypt(passcode.getBytes(), hash2, 64, 4, 1, 32));
        }

        return false;
    }

    private MatchResult matchPasscode(String passcode) throws Exception {

        // Null or empty input returns before any check, so it never counts as a failed attempt.
        if (passcode==null || passcode.length()==0) {

            return MatchResult.EMPTY_PASSCODE;

        } else {

            // For ADOS the outcome comes later from the server, so MATCH_ON_SERVER means the
            // result is still pending, not a match.
            if (getType() == Authenticator.Type.ADOS) {

                reportAuthenticationInProgress();

                srpClient = ProtocolFactory.create(getAuthenticatorID());

                byte[] data;
                data = srpClient.getPayload(passcode, getExtensions(), false);

                completeCaptureAndRegisterKeys(data, getAuthenticationCompleteMessageId(), getAuthenticationFailedMessageId(), getFragmentFinishDelay());

                return MatchResult.MATCH_ON_SERVER;

            } else {

                if (checkPasscode(passcode)) {

                    // A successful local match clears the failure counter. The key must stay equal
                    // to getCounterStorageId.
                    SharedPreference.remove(getContext(), "PREFS_DAON_PasscodeCounter");
                    completeCaptureAndRegisterKeys(getAuthenticationCompleteMessageId(), getAuthenticationFailedMessageId(), getFragmentFinishDelay());

                    return MatchResult.MATCH;

                } else {

                    Bundle bundle;

                    bundle = new Bundle();
                    // errorCode carries the enum ordinal (NO_MATCH is 2). Reordering MatchResult
                    // changes the value receivers see.
                    bundle.putInt("errorCode", MatchResult.NO_MATCH.ordinal());
                    incrementFailuresAndCheckForLock(bundle, getFragmentFinishDelay());

                    return MatchResult.NO_MATCH;
                }
            }
        }
    }

    protected int getAuthenticationCompleteMessageId() {

        return R.string.passcode_verify_complete;
    }

    protected int getAuthenticationFailedMessageId() {

        return R.string.passcode_verify_failed;
    }

    protected int getRegistrationCompleteMessageId() {

        return R.string.passcode_enroll_complete;
    }

    protected int getRegistrationFailedMessageId() {

        return R.string.passcode_enroll_failed;
    }

    /**
     * Show the passcode verification message.
     * <p>Can be overridden to display authenticator specific information before the passcode verification is initiated.</p>
     */
    protected void reportAuthenticationInProgress() {

        showMessage(R.string.passcode_verify, false);
    }

    /**
     * Show the passcode registration message.
     * <p>Can be overridden to display authenticator specific information before the passcode registration is initiated.</p>
     */
    protected void reportRegistrationInProgress() {

        showMessage(R.string.passcode_enroll, false);
    }

    @Override
    protected boolean validateAdosSuccessResponse(Bundle resultData) {

        // With no SRP client, as for STANDARD or before any SRP request, the response is accepted.
        // A failed server check is reported with auth status "1004".
        if (srpClient != null && srpClient.verifyMutual(getExtensions(), resultData) == false) {
            Log.e("DAON", "SRP passcode mutual authentication failed");
            resultData.putString("authStatusCode", "1004");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Create a new view for this capture.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI is attached. The fragment should not add the view itself.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state.
     * @return Returns the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Extensions are read before the subclass builds its view, so the restrictions manager is
        // set when createView runs.
        readExtensions();

        return createView(inflater, container, savedInstanceState);
    }

    /**
     * Create a new view for this capture.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI is attached. The fragment should not add the view itself.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state.
     * @return Returns the View for the fragment's UI, or null.
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Processes the specified passcode for verification.
     *
     * @param passcode The passcode to verify
     * @return The result of the match
     */
    protected MatchResult authenticatePasscode(String passcode) {

        MatchResult result;

        try {

            // Match the passcode
            result = matchPasscode(passcode);

        } catch (Exception e) {

            // Authentication failures use code 2001; enrolment and re-enrolment failures use 2002.
            result = MatchResult.MATCH_FAILED;

            // Report capture failure
            reportCaptureFailed(e, getAuthenticationFailedMessageId());

            // Failed to authenticate
            captureFailed(2001, e.getLocalizedMessage(), getFragmentFinishDelay());
        }

        return result;
    }

    protected void readExtensions() {

        setPasscodeRestrictionsManager(new PasscodeRestrictionsManager(this));
    }

    protected boolean registerPasscode(String passcode) {

        boolean ok;

        try {

            // Report registration in progress
            reportRegistrationInProgress();

            // Enrol the user passcode
            enrolPasscode(passcode);

            ok = true;

        } catch (Exception e) {

            ok = false;

            // Report capture failure
            reportCaptureFailed(e, getRegistrationFailedMessageId());

            // Failed to enrol
            captureFailed(2002, e.getLocalizedMessage(), getFragmentFinishDelay());
        }

        return ok;
    }

    protected boolean verifyAndReenrolPasscode(String currentPasscode, String newPasscode) {


        boolean ok;

        try {

            // Report registration in progress
            reportRegistrationInProgress();



            // Verify the current passcode and enrol the new one
            verifyAndReenrol(currentPasscode, newPasscode);

            ok = true;

        } catch (Exception e) {

            ok = false;

            // Report capture failure
            reportCaptureFailed(e, getRegistrationFailedMessageId());

            // Failed to enrol
            captureFailed(2002, e.getLocalizedMessage(), getFragmentFinishDelay());
        }

        return ok;
    }

    @Override
    protected String getCounterStorageId() {
        return "PREFS_DAON_PasscodeCounter";
    }
}

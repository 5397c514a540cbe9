/*
 * SRP variant of the passcode authenticator that, when extras carry a true "silent" flag, runs
 * registration or authentication through a PasscodeTask chosen by the ADoS mode instead of through
 * the parent's capture fragments. The usingAdos field records which path the latest operation
 * took, and adosHandler holds the task that path created. onUserAuthenticationFailed, terminate
 * and cancel read both fields to forward either to the task or to the parent. Starting a
 * non-silent operation, a verifyAndReenrol hand-off or a fragment request clears usingAdos, so
 * forwarding follows whichever operation began last.
 */
package com.qualevik.sdk.ados.authenticator.authenticator;

import android.os.Bundle;
import androidx.annotation.Nullable;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.ErrorCodes;
import com.qualevik.sdk.authenticator.capture.AuthenticateSRPPasscodeFragment;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.capture.RegisterSRPPasscodeFragment;
import com.qualevik.sdk.authenticator.capture.VerifyAndReenrolSRPPasscodeFragment;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.srp.PasscodeTask;
import com.qualevik.sdk.authenticator.util.BundleUtils;

import java.util.ArrayList;
import java.util.List;

public class SRPPasscodeAdosAuthenticator extends PasscodeAdosAuthenticator {

    /**
     * Task of the most recent silent enrol or verify; it is left unchanged on the other paths, so
     * it may still refer to an older task while usingAdos is false.
     */
    private PasscodeTask adosHandler;
    private boolean usingAdos;

    @Override
    protected Class<?> getDefaultRegistrationFragment() {
        return RegisterSRPPasscodeFragment.class;
    }

    @Override
    protected Class<?> getDefaultAuthenticationFragment() {
        return AuthenticateSRPPasscodeFragment.class;
    }

    @Override
    protected Class<?> getDefaultVerifyAndReenrolFragment() {
        return VerifyAndReenrolSRPPasscodeFragment.class;
    }

    /**
     * Reads the boolean "silent" entry with false as the default; true selects the PasscodeTask
     * path in register and authenticate.
     */
    private boolean getReenrollExtension(final Bundle extensions) {
        return BundleUtils.getBoolean(extensions, "silent", false);
    }

    @Override
    public void register(String userId, Bundle extras, Authenticator.AuthenticatorCallback callback) throws Exception {

        if (getReenrollExtension(extras)) {
            if (!isSupported())
                throw new Exception("Not supported");

            // clear persisted extension data
            StorageUtils.removeBundle(getContext(), "extensions");

            processCommonExtensions(extras);

            final String adosMode = getAdosMode(extras);

            PasscodeTask.SilentMode silentMode = null;

            // When the authenticator is reported locked, the switch is skipped and the task below
            // is created with a null silent mode. Otherwise "enrol" maps to SILENT_ENROL, "verify"
            // to SILENT_VERIFY, and any other mode throws.
            if (!isAdosAuthenticatorLocked(extras, callback)) {
                switch (adosMode) {
                    case "enrol":
                        silentMode = PasscodeTask.SilentMode.SILENT_ENROL;
                        break;
                    case "verify":
                        silentMode = PasscodeTask.SilentMode.SILENT_VERIFY;
                        break;
                    // Hands off to the verify-and-reenrol fragment and returns. No PasscodeTask is
                    // created, and usingAdos is set to false.
                    case "verifyAndReenrol":
                        usingAdos = false;
                        setCallback(callback);
                        startRegistration(getVerifyAndReenrolAndCheckSupport(), userId, extras, callback);
                        return;
                    default:
                        throw new Exception("Unrecognized ADoS mode: " + adosMode);
                }
            }

            // The flag is set before the task starts so that later cancel, terminate and failure
            // calls are forwarded to this new task.
            usingAdos = true;
            // register passes true for this argument, where authenticate passes false.
            adosHandler = new PasscodeTask(this, getContext(), true, silentMode);
            adosHandler.startRegistration(userId, extras, callback);

        } else {
            // Non-silent registration runs the parent flow, and later cancel, terminate and
            // failure calls go to the parent.
            usingAdos = false;
            super.register(userId, extras, callback);
        }
    }

    @Override
    public void authenticate(Authenticator.KeyInfo[] keys, Bundle extras, Authenticator.AuthenticatorCallback callback) throws Exception {

        if (getReenrollExtension(extras)) {
            if (!isSupported())
                throw new Exception("Not supported");

            // clear persisted extension data
            StorageUtils.removeBundle(getContext(), "extensions");

            processCommonExtensions(extras);

            final String adosMode = getAdosMode(extras);

            PasscodeTask.SilentMode silentMode = null;

            // Same mode handling as register, except that the verifyAndReenrol case hands off
            // through startAuthentication instead of startRegistration.
            if (!isAdosAuthenticatorLocked(extras, callback)) {
                switch (adosMode) {
                    case "enrol":
                        silentMode = PasscodeTask.SilentMode.SILENT_ENROL;
                        break;
                    case "verify":
                        silentMode = PasscodeTask.SilentMode.SILENT_VERIFY;
                        break;
                    case "verifyAndReenrol":
                        usingAdos = false;
                        setCallback(callback);
                        startAuthentication(getVerifyAndReenrolAndCheckSupport(), keys, extras, callback);
                        return;
                    default:
                        throw new Exception("Unrecognized ADoS mode: " + adosMode);
                }
            }

            // Keeps only the keys that the local key store of their type holds, in their given
            // order; for example, keys A and B with only B stored leave ["B"]. If none remain, the
            // callback gets ERROR_NO_KEYS and the method returns before usingAdos or adosHandler
            // change.
            final List<String> keyArray = new ArrayList<String>();
            for (Authenticator.KeyInfo keyInfo : keys) {
                // check local store for key
                if (getKeyStore(keyInfo.getKeyStoreType()).hasKey(keyInfo.getKey())) {
                    keyArray.add(keyInfo.getKey());
                }
            }
            if (keyArray.isEmpty()) {
                callback.onFailed(this, ErrorCodes.ERROR_NO_KEYS, "No keys");
                return;
            }

            final String[] keyArray2 = keyArray.toArray(new String[0]);

            usingAdos = true;

            adosHandler = new PasscodeTask(this, getContext(), false, silentMode);
            adosHandler.startAuthentication(keyArray2, extras, callback);

        } else {
            usingAdos = false;
            super.authenticate(keys, extras, callback);
        }
    }

    @Override
    public CaptureFragment getRegistrationFragment(String userId, Bundle extras, Authenticator.AuthenticatorCallback callback) throws Exception {

        // Not using Ados
        usingAdos = false;
        // Clearing the flag here means a fragment-based flow, such as one built by
        // CaptureFragmentPagerAdapter, sends later cancel and terminate calls to the parent even
        // after a silent operation.
        return super.getRegistrationFragment(userId, extras, callback);
    }

    @Override
    public CaptureFragment getAuthenticationFragment(Authenticator.KeyInfo[] keys, Bundle extras, Authenticator.AuthenticatorCallback callback) throws Exception {

        // Not using Ados
        usingAdos = false;
        return super.getAuthenticationFragment(keys, extras, callback);
    }

    @Override
    public void onUserAuthenticationFailed(@Nullable Bundle extras) throws Exception {
        // With usingAdos set, a failed user authentication is passed to the task as a server
        // response; if no task exists, the call does nothing.
        if (usingAdos) {
            if (adosHandler != null)
                adosHandler.onServerResponse(extras);
        } else {
            super.onUserAuthenticationFailed(extras);
        }
    }

    @Override
    public void terminate(boolean rebind, @Nullable Bundle extras, Authenticator.TerminateCallback callback) {
        // Terminate follows the same routing, and while usingAdos is true it never reaches the
        // parent.
        if (usingAdos) {
            if (adosHandler != null)
                adosHandler.terminate(rebind, extras, callback);
        } else {
            super.terminate(rebind, extras, callback);
        }
    }

    @Override
    public void cancel() {
        if (usingAdos) {
            if (adosHandler != null)
                adosHandler.cancel();
        } else {
            super.cancel();
        }
    }

    @Override
    public String getDescription() {
        return "Acme ADoS SRP Passcode Authenticator";
    }

    @Override
    public String getID() {
        return "c2a5f125-9c4e-48ac-8b39-afe948c0e251";
    }

    @Override
    public String getName() {
        return "Acme ADoS SRP Passcode";
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    public String getVersionName() {
        return "2.0.0.0";
    }
}

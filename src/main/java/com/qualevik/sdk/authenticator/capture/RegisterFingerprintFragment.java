/*
 * Drives fingerprint enrollment: authenticate() checks that the device has enrolled prints,
 * decides whether this is a first registration, builds a flag word from extensions and platform
 * level, then either creates the key silently or builds an IXAFingerprintFactor and waits for its
 * handler callbacks. Those callbacks report through onAuthenticationResult,
 * notifyVerificationAttemptFailed and the completion or captureFailed calls inherited from
 * CaptureFragment. The lifecycle methods share the isAuthenticated, ignorePause, authVisible and
 * isAuthenticationComplete flags to keep a second prompt from starting, to cancel the prompt when
 * the view is hidden, and to delete a key left by an enrollment that never finished.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorSdk;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.GlobalAuthAttempts;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.device.IXAAuthenticationHandler;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.IXAFingerprintCaptureFragment;
import com.qualevik.sdk.device.IXAFingerprintFactor;
import com.qualevik.sdk.device.util.DeviceInfo;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;

public class RegisterFingerprintFragment extends CaptureFragment {

    /**
     * Lookup ID passed to the SDK's capture fragment factory in setCustomCaptureFragment when
     * asking for an app-supplied fingerprint UI class.
     */
    public static final String CUSTOM_FINGER_CAPTURE_FRAGMENT_ID = "custom.finger.capture.fragment";

    /**
     * Active fingerprint factor; null until authenticate() builds it, and still null after a
     * silent registration, so every cancel call checks it first.
     */
    protected IXAFingerprintFactor fp;

    /**
     * True once a prompt has been started by start() or onResume(); cleared by onVisible(false) or
     * by the second pause, which is what lets authenticate() run again without stacking prompts.
     */
    protected boolean isAuthenticated = false;
    /**
     * Set when the handler reports success or silent registration finishes; onResume, onPause and
     * onStop read it so a finished enrollment is neither restarted, cancelled nor rolled back.
     */
    protected boolean isAuthenticationComplete = false;
    private boolean authVisible = false;
    /**
     * With isAuthenticated set, the first onPause after a start only clears this flag; the next
     * pause is treated as a real loss of focus and clears isAuthenticated.
     */
    private boolean ignorePause = true;
    private Delay fragmentFinishDelay = Delay.DEFAULT;
    /**
     * True when a key is supplied but no fingerprint auth key exists yet; while true, a failed
     * result or a stop before completion removes the auth key again.
     */
    private boolean initialRegistration;

    /**
     * Cached key store lookup: null means not yet checked; the first isFingerprintAuthKeyPresent
     * call fills it and later calls reuse it for the fragment's life.
     */
    private Boolean authKeyPresent = null;



    /**
     * Latest try count from onAuthenticationAttempt, copied into the info extensions and every
     * attempt bundle.
     */
    protected int attempt;

    private boolean enableBackupAuthenticator;

    @Override
    protected String getCounterStorageId() {
        // The same string is removed directly in onAuthenticationComplete, so the two must stay in
        // step.
        return "PREFS_DAON_FingerprintCounter";
    }


    /**
     * Either extension name enables it, but getKey() must also be non-null; without a key the
     * normal prompt path is used.
     */
    public boolean isSilentRegistration() {
        // Silent registration also requires a key
        return (getBooleanExtension("silent.registration", false) ||
                getBooleanExtension("silent", false)) && getKey() != null;
    }

    /**
     * Returns whether the backup authentication method is to be enabled during the authentication call.
     *
     * @return whether the backup authentication method is to be enabled. False by default if not explicitly set.
     */
    public boolean isEnableBackupAuthenticator() {
        return enableBackupAuthenticator;
    }

    /**
     * Sets whether the backup authentication method is to be enabled during the authentication call.
     *
     * @param enableBackupAuthenticator whether the backup fingerprint authentication method is to be enabled.
     */
    public void setEnableBackupAuthenticator(boolean enableBackupAuthenticator) {
        this.enableBackupAuthenticator = enableBackupAuthenticator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daon_fingerprint, container, false);
    }

    @Override
    protected void start() {
        Log.d("fingerfragment", "start(). isAuthenticated: " + isAuthenticated);
        // Completion is reset on each start, but authenticate() runs only if no prompt is already
        // marked started, so repeated start() calls do not open a second prompt.
        isAuthenticationComplete = false;
        if( !isAuthenticated ) {
            isAuthenticated = true;
            ignorePause = true;
            authenticate();
        }

    }

    @Override
    protected void onVisible(boolean visible) {
        Log.d("fingerfragment", "onVisible(" + visible + ")");
        // When hidden, any running prompt is cancelled and isAuthenticated cleared so that start()
        // or onResume() can authenticate again later.
        if( visible == false ) {
            if( fp != null ) {
                Log.d("DAON", "Cancel fingerprint");
                fp.cancel(true);
            }
            authVisible = false;
            isAuthenticated = false;
        }
        else {
            authVisible = true;
        }
    }

    @Override
    public void onResume() {
        Log.d("fingerfragment", "onResume()." +
                " isAuthenticationComplete: " + isAuthenticationComplete +
                ", isAuthenticated: " + isAuthenticated +
                ", isManaged: " + isManaged() +
                ", isAuthVisible: " + authVisible +
                ", isFragmentUIActive: " + isFragmentUIActive());
        super.onResume();
        // Restarts the prompt on resume only if nothing finished or is running, the fragment is
        // managed, its UI is active and it was last made visible; ignorePause is reset so the next
        // pause is absorbed.
        if(!isAuthenticationComplete && !isAuthenticated && isManaged() && isFragmentUIActive() && authVisible) {
            authenticate();
            ignorePause = true;
            isAuthenticated = true;
        }
    }

    @Override
    public void onPause() {
        Log.d("fingerfragment", "onPause()." +
                " isAuthenticated: " + isAuthenticated +
                ", ignorePause: " + ignorePause +
                ", isAuthenticationComplete: " + isAuthenticationComplete +
                ", isCancelledByParentActivity: " + isCancelledByParentActivity());
        super.onPause();
        if(isAuthenticated) {
            // Second pause after a start: the prompt counts as interrupted, so isAuthenticated is
            // cleared and further pauses do nothing.
            if( !ignorePause ) {
                isAuthenticated = false;

                ignorePause = true;
                // With cancelOnLoseFocus on, no result yet and no cancel from the parent activity,
                // losing focus is reported as status 5, which getStatusMessage shows as the cancel
                // message, through the same three calls as a handler failure.
                if (getBooleanExtension("cancelOnLoseFocus", false) && !isAuthenticationComplete && !isCancelledByParentActivity()) {
                    Log.d("fingerfragment", "Cancel on pause");
                    onAuthenticationResult(new FingerAuthenticationResult(5));
                    notifyVerificationAttemptFailed(true, 5);
                    captureFailed(5, getStatusMessage(5), getFragmentFinishDelay());
                    return;
                }
            }
            ignorePause = false;
        }
    }

    @Override
    public void onStop() {
        Log.d("fingerfragment", "onStop(). isAuthenticationComplete: " + isAuthenticationComplete + ", initialReg: " + initialRegistration);
        super.onStop();
        // A stop after a first-registration key was created but before success removes that key; a
        // KeyStoreException is only logged as a warning, other exceptions as errors.
        if( initialRegistration && !isAuthenticationComplete ) {
            try {
                getAuthKeyStore().removeKey(FingerprintAuthenticator.getAuthKeyAlias(getContext()));
            }
            catch(KeyStoreException e) {
                Log.w("DAON", "Failed to remove " + FingerprintAuthenticator.getAuthKeyAlias(getContext()) + " probably because it has been invalidated by the OS");
            }
            catch(Exception e) {
                Log.e("DAON", "Failed to remove " + FingerprintAuthenticator.getAuthKeyAlias(getContext()) + ".", e);
            }
        }
    }

    protected void authenticate() {

        Log.d("fingerfragment", "authenticate()");

        setMessagingEnabled(true);

        // No enrolled finger fails at once with status 1001, before any key is touched.
        if (!IXAFingerprintFactor.hasRegisteredFinger(getContext())) {
            captureFailed(1001, getString(R.string.error_no_prints), 0);
            return;
        }

        try {

            // If the key lookup throws UnrecoverableKeyException the flag keeps its previous value
            // and processing continues; any other exception ends with status 2.
            initialRegistration = getKey() != null && !isFingerprintAuthKeyPresent();

        }
        catch(UnrecoverableKeyException ex) {
            Log.w("DAON", "Canary key corrupted. Continue processing.");
        }
        catch( Exception e ) {
            captureFailed(2, "", 0);
            return;
        }

        // Base flag value depends only on whether a key is supplied (24 with one, 26 without);
        // each check below ORs in one more bit.
        int flags = 24;
        if( getKey() == null ) {
            flags = 26;
        }

        try {

            if(Build.VERSION.SDK_INT < 21) {
                flags |= 1;
            }
            if( getBooleanExtension("platformApiOnly", false) ) {
                flags |= 0x20;
            }
            if( getBooleanExtension("enrollment.invalidate", true) ) {
                flags |= 0x40;
            }

            if (enableBackupAuthenticator) {
                flags |= 0x80;
            }

            Boolean forceApiUsage = GlobalSettings.getInstance().isForceFingerprintAPIUsage();
            // On Android P or above without the force API flag, use the default screens
            if (DeviceInfo.isAPIVersionP() && !forceApiUsage) {
                // Bit 0x100 is set only on Android P or later when the force-API setting is off;
                // captureFailed tests the same condition to decide whether to cancel fp.
                flags |= 0x100;
            }

            // Silent path: constructs an IXAFactor with bit 4 added and no prompt, retries once
            // under a newly created alias if the key is unrecoverable, then completes with status
            // 0 while fp stays null.
            if ( isSilentRegistration() ) {
                flags |= 4;

                try {
                    // Create & use key
                    new IXAFactor(getActivity(), FingerprintAuthenticator.getAuthKeyAlias(getContext()), null, flags, null);
                }
                catch (UnrecoverableKeyException ex) {

                    // Handle invalidated keys
                    FingerprintAuthenticator.createAuthKeyAlias(getContext());
                    new IXAFactor(getActivity(), FingerprintAuthenticator.getAuthKeyAlias(getContext()), null, flags, null);
                }

                isAuthenticationComplete = true;
                completeCaptureAndRegisterKeys(0);
                return;
            }

            try {

                // Create & use key
                fp = new IXAFingerprintFactor(getActivity(), FingerprintAuthenticator.getAuthKeyAlias(getContext()), null, flags, null);
            }
            catch( UnrecoverableKeyException ex ) {
                // An unrecoverable key with no supplied key is reported as 1002; with a key, a new
                // alias is created and construction retried once, and a second failure falls to
                // the outer catches.
                if( getKey() == null ) {
                    captureFailed(1002, getString(R.string.error_device_lock_disabled), 0);
                    return;
                }
                // Handle invalidated keys
                FingerprintAuthenticator.createAuthKeyAlias(getContext());
                fp = new IXAFingerprintFactor(getActivity(), FingerprintAuthenticator.getAuthKeyAlias(getContext()), null, flags, null);
            }

            // May throw when the custom class cannot be instantiated or cast; the outer catch then
            // reports status 2.
            setCustomCaptureFragment(fp);

            if (isManaged()) {
                // Managed fragments host the factor's UI inside this layout's R.id.fragment
                // container.
                fp.setFragmentContainerId(R.id.fragment);
            }

            fp.setChallenge("challenge".getBytes());

            fp.authenticate(new IXAAuthenticationHandler() {
                @Override
                public void onAuthenticationComplete(byte[] challengeResponse) {

                    Log.d("fingerfragment", "onAuthenticationComplete()");

                    // Set before anything else so a pause or stop triggered by the closing prompt
                    // neither reports a cancel nor removes the new key.
                    isAuthenticationComplete = true;

                    // Clear the counter on authentication complete
                    SharedPreference.remove(getContext(), "PREFS_DAON_FingerprintCounter");

                    if (getBooleanExtension("cancelFragmentOnAuthComplete", false)) {
                        // Attempt to close the fragment
                        fp.cancel(true);
                    }

                    onAuthenticationResult(new FingerAuthenticationResult(0));

                    completeCaptureAndRegisterKeys(0, 0, getFragmentFinishDelay());
                }

                @Override
                public void onAuthenticationFailed(int errorCode) {

                    Log.d("fingerfragment", "onAuthenticationFailed(" + errorCode + ")");

                    // Auto-start is disabled only for a cancel (code 5) in managed mode; for
                    // example managed with code 7 gives true, unmanaged with code 5 also gives
                    // true.
                    boolean autoStartRegistrationEnabled = true;
                    // Disabled only for a cancel in managed mode
                    if (!isManaged() || (isManaged() && errorCode != 5)) {
                        autoStartRegistrationEnabled = true;
                    } else {
                        autoStartRegistrationEnabled = false;
                    }

                    // Below API 21 a failure is reported only while isAuthenticated is still set,
                    // so one arriving after onVisible(false) or a second pause cleared it is
                    // dropped.
                    if(Build.VERSION.SDK_INT < 21) {
                        if (isAuthenticated) {
                            onAuthenticationResult(new FingerAuthenticationResult(errorCode));
                            notifyVerificationAttemptFailed(true, errorCode);

                            captureFailed(errorCode, getStatusMessage(errorCode), getFragmentFinishDelay(), autoStartRegistrationEnabled);
                        }
                    }
                    else {
                        onAuthenticationResult(new FingerAuthenticationResult(errorCode));
                        notifyVerificationAttemptFailed(true, errorCode);

                        captureFailed(errorCode, getStatusMessage(errorCode), getFragmentFinishDelay(), autoStartRegistrationEnabled);
                    }
                }

                @Override
                public void onAuthenticationAttempt(int tries) {
                    Log.d("fingerfragment", "onAuthenticationAttempt(" + tries + ")");

                    // Stored before notifying so the bundle and info extensions carry this try
                    // count; reported as a non-error attempt.
                    attempt = tries;
                    notifyVerificationAttemptFailed();
                }
            });
        }
        catch(IllegalStateException e ) {
            captureFailed(1002, getString(R.string.error_device_lock_disabled), 0);
        }
        catch(InvalidAlgorithmParameterException e) {
            captureFailed(1002, getString(R.string.error_device_lock_disabled), 0);
        }
        catch( Exception e ) {
            Log.e("DAON", "Finger authenticate exception: " + e.getMessage(), e);
            captureFailed(2, "", 0);
        }
    }

    protected void onAuthenticationResult(FingerAuthenticationResult result) {

        // Status 0 shows the enrollment-complete message; any other status first runs the
        // first-registration key cleanup, then shows the matching status message.
        if( result.getStatus() == 0 ) {
            showMessage(R.string.fingerprint_enroll_complete, false);
        }
        else {
            onAuthenticationError();

            showMessage(getStatusMessage(result.getStatus()), false);
        }
    }

    protected void onAuthenticationError() {
        // Only a first registration removes the key, so an auth key that existed before this
        // fragment is kept after a failure.
        if( initialRegistration ) {
            // After a failed enrollment remove the key
            try {
                getAuthKeyStore().removeKey(FingerprintAuthenticator.getAuthKeyAlias(getContext()));
            }
            catch(KeyStoreException e) {
                Log.w("DAON", "Failed to remove " + FingerprintAuthenticator.getAuthKeyAlias(getContext()) + " probably because it has been invalidated by the OS");
            }
            catch(Exception e) {
                Log.e("DAON", "Failed to remove " + FingerprintAuthenticator.getAuthKeyAlias(getContext()) + ".", e);
            }
        }
    }

    protected String getStatusMessage(int status) {

        // Returns null when not attached, since getString needs an attached fragment; callers then
        // pass a null message on.
        if( getActivity() == null || !isAdded()){
            return null;
        }

        switch( status ) {
            case 1008:
                return getString(R.string.error_user_not_authenticated);
            case 5:
                return getString(R.string.error_cancel);
            case 1:
                return getString(R.string.error_hw_unavailable);
            case 7:
                return getString(R.string.error_lockout);
            case 1001:
                return getString(R.string.error_no_prints);
            case 3:
                return getString(R.string.error_timeout);
            case 1003:
                return getString(R.string.error_no_private_key);
            case 1004:
                return getString(R.string.error_no_challenge);
            case 1005:
                return getString(R.string.error_no_keys);
            case 1006:
                return getString(R.string.error_sign);
            case 1007:
                return getString(R.string.error_keys_invalidated);
            case 1002:
                return getString(R.string.error_device_lock_disabled);
            case 1009:
                return getString(R.string.error_permission_denied);
            case 1010:
                // Status 1010 yields an empty message; any code not listed gets the default error
                // text.
                return "";
            default:
                return getString(R.string.error_default);
        }
    }

    protected void setCustomCaptureFragment(IXAFingerprintFactor fingerprintFactor) throws Exception {
        // A custom UI is set only when the SDK has a factory and it returns a class for
        // FINGERPRINT, STANDARD and this ID; the class needs a public no-argument constructor and
        // must implement IXAFingerprintCaptureFragment, or the exception reaches authenticate().
        CaptureFragmentFactory factory = AuthenticatorSdk.getInstance().getCaptureFragmentFactory();
        if( factory != null ) {
            Class fragmentClass = factory.getExtraAuthenticationFragment(Authenticator.Factor.FINGERPRINT, Authenticator.Type.STANDARD, CUSTOM_FINGER_CAPTURE_FRAGMENT_ID);
            if( fragmentClass != null ) {
                fingerprintFactor.setCaptureFragment( (IXAFingerprintCaptureFragment)fragmentClass.newInstance() );
            }
        }
    }

    public Delay getFragmentFinishDelay() {
        return fragmentFinishDelay;
    }

    public void setFragmentFinishDelay(Delay delay) {
        fragmentFinishDelay = delay;
    }

    protected boolean isFingerprintAuthKeyPresent() throws Exception {

        if( authKeyPresent == null ) {
            // Looked up once per fragment, so a key created or removed afterwards is not seen by
            // later calls.
            authKeyPresent = getAuthKeyStore().hasKey(FingerprintAuthenticator.getAuthKeyAlias(getContext()));
        }

        return authKeyPresent;
    }

    protected SecureKeyStore getAuthKeyStore() throws SecurityFactoryException {
        // Requests the key store with the EC algorithm property; a new bundle and lookup are made
        // on every call.
        Bundle bundle = new Bundle();
        bundle.putString("key.property.algorithm", "EC");
        return SecureStorageFactory.getKeyStoreInstance(getContext(), bundle);
    }

    protected void notifyVerificationAttemptFailed() {
        notifyVerificationAttemptFailed(false, 0);
    }

    protected void notifyVerificationAttemptFailed(boolean error, int code) {

        boolean sdkLocking = getBooleanExtension("sdk.locking", false);

        // Only a non-error attempt without SDK locking increments the global counter; errors and
        // locked-mode attempts leave it unchanged.
        if( !error && !sdkLocking ) {
            //Is a valid attempt
            GlobalAuthAttempts.getInstance().increment();
        }

        getInfoExtensions().putInt("info.attempts", attempt);

        Bundle params = new Bundle();

        if( error ) {
            params.putInt("errorCode", code);
        }

        params.putInt("attempt", attempt);

        params.putInt("globalAttempt", GlobalAuthAttempts.getInstance().getValue());

        // With SDK locking on, no key and a non-error attempt, the failure counter is incremented
        // and may lock; every other case forwards the bundle to the handler with delay 0.
        if (getKey() == null && !error && sdkLocking) {
            incrementFailuresAndCheckForLock(params, getFragmentFinishDelay());
        }
        else {
            notifyVerificationAttemptFailed(getHandlerID(), params, 0);
        }
    }

    @Override
    protected void onAttempt(int attempt, boolean tooFast) {
        // Only attempts flagged as too fast show a warning; normal attempts show nothing here.
        if( tooFast ) {
            showMessage(R.string.fingerprint_verify_warning, false);
        }
    }

    @Override
    protected void captureFailed(int status, String error, long timeout) {
        Boolean forceApiUsage = GlobalSettings.getInstance().isForceFingerprintAPIUsage();
        // On Android P or above without the force API flag, or on lockout when requested, cancel the fragment
        if (fp != null && ((DeviceInfo.isAPIVersionP() && !forceApiUsage) || cancelFragmentOnLockout(status))) {
            fp.cancel(true);
        }

        super.captureFailed(status, error, timeout);
    }

    protected boolean cancelFragmentOnLockout(int status) {

        boolean cancelFragmentOnLockout = false;

        //Check if fragment requires auto canceling of UI
        boolean cancelFragmentOnAuthComplete = getBooleanExtension("cancelFragmentOnAuthComplete", false);

        // True only for statuses 7 and 2003 with the extension on; for example status 7 with the
        // extension off returns false.
        if (cancelFragmentOnAuthComplete) {
            switch (status) {
                case 7:
                case 2003:
                    cancelFragmentOnLockout = true;
                    break;
            }
        }
        return cancelFragmentOnLockout;
    }

}

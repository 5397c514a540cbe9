/*
 * Runs fingerprint verification for a capture fragment. If a key is set or a fingerprint auth key
 * already exists, the parent's authenticate handles it. Otherwise an IXAFingerprintFactor is built
 * from a flag word and extras taken from the extensions. Key store, data store and attestation
 * info go into the info extensions, and the factor's callbacks are mapped onto the fragment's
 * result, attempt and failure reporting. Silent registration instead uses a plain IXAFactor and
 * completes at once.
 */
package com.qualevik.sdk.authenticator.capture.legacy;

import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.device.IXAAuthenticationHandler;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.IXAFingerprintFactor;
import com.qualevik.sdk.device.util.DeviceInfo;

import java.security.UnrecoverableKeyException;

/**
 * A legacy authentication capture fragment for Fingerprint verification
 *
 */
public class AuthenticateFingerprintFragment extends RegisterFingerprintFragment {

    @Override
    protected void authenticate() {
        // Stays true only when there is no key and no fingerprint auth key.
        boolean useFlam = true;

        setMessagingEnabled(true);

        try {
            if (getKey() != null || isFingerprintAuthKeyPresent()) {
                useFlam = false;
            }
        } catch (UnrecoverableKeyException e) {
            // An unrecoverable key is reported as code 1007 with the keys-invalidated message; any
            // other lookup failure is reported as code 2 with an empty message. Both use zero
            // delay.
            captureFailed(1007, getString(R.string.error_keys_invalidated), 0);
            return;
        } catch (Exception e) {
            captureFailed(2, "", 0);
            return;
        }

        if (!useFlam) {
            Log.d("DAON", "noFLAM");
            super.authenticate();
        } else {

            try {

                Log.d("DAON", "FLAM");

                // Fail if no fingerprint is enrolled on the device.
                if (!IXAFingerprintFactor.hasRegisteredFinger(getContext())) {
                    captureFailed(1001, getString(R.string.error_no_prints), 0);
                    return;
                }

                // Bit set handed to the factor; each enabled option below ORs in more bits, so
                // platformApiOnly plus a backup authenticator gives 16|0x20|0x80 = 0xB0.
                int FLAGS = 16;

                if (Build.VERSION.SDK_INT < 21) {
                    FLAGS = FLAGS | 1;
                }

                String keyName;
                Bundle extras = new Bundle();

                if (getKey() == null) {
                    keyName = "daon.fingerprint";
                } else {
                    keyName = getKey();
                }

                String challenge = getExtension("key.attestation.challenge", null);
                String keyStoreOrder = getExtension("keyStoreOrder", null);

                // The challenge arrives Base64-encoded and is passed on as raw bytes under a
                // different extras key.
                if (challenge != null) {
                    byte[] keyAttestationChallenge = Base64.decode(challenge, Base64.DEFAULT);
                    extras.putByteArray("key.property.attestation.challenge", keyAttestationChallenge);
                }

                if (keyStoreOrder != null) {
                    extras.putString("keyStoreOrder", keyStoreOrder);
                }

                if (getBooleanExtension("platformApiOnly", false)) {
                    FLAGS = FLAGS | 0x20;
                }

                if (getBooleanExtension("enrollment.invalidate", false)){
                    FLAGS = FLAGS | 0x40 | 8;
                }

                if(isEnableBackupAuthenticator()) {
                    FLAGS = FLAGS | 0x80;
                }

                // 0x100 is added only when DeviceInfo.isAPIVersionP is true and the global setting
                // does not force the fingerprint API.
                Boolean forceFingerprintApiForAuthentication = GlobalSettings.getInstance().isForceFingerprintAPIUsage();
                if (DeviceInfo.isAPIVersionP() && !forceFingerprintApiForAuthentication) {
                    FLAGS |= 0x100;
                }

                // Skips the interactive factor entirely and completes with zero delay; exceptions
                // from authenticateSilently reach the catch blocks below.
                if (isSilentRegistration()) {
                    authenticateSilently(keyName, FLAGS, extras, challenge);
                    captureComplete(0);
                    return;
                }

                // fp is a field shared with the handler below, which may cancel it on completion.
                fp = new IXAFingerprintFactor(getActivity(), keyName, null, FLAGS, extras);
                setCustomCaptureFragment(fp);

                if (isManaged()) {
                    Log.d("DAON", "Set fragment container " + R.id.fragment);
                    fp.setFragmentContainerId(R.id.fragment);
                }

                // Store types and attestation are recorded only when a key is configured, and
                // attestation only when a challenge was supplied.
                if (getKey() != null) {
                    getInfoExtensions().putString("keyStoreType", fp.getKeyStoreType());
                    getInfoExtensions().putString("dataStoreType", fp.getDataStorageType());

                    if (challenge != null) {
                        String attestation = fp.getKeyAttestationData(getKey());

                        if (attestation != null) {
                            getInfoExtensions().putString("key.attestation", attestation);
                        } else {
                            // indicates that attestation request failed
                            getInfoExtensions().putString("key.attestation", "p");
                        }
                    }
                }

                fp.setChallenge("challenge".getBytes());
                fp.authenticate(new IXAAuthenticationHandler() {

                    // Each intermediate attempt stores its number in the attempt field and
                    // notifies listeners without ending capture.
                    @Override
                    public void onAuthenticationAttempt(int i) {
                        attempt = i;
                        notifyVerificationAttemptFailed();
                    }

                    // Clears the stored fingerprint counter, optionally cancels the factor, shows
                    // success through onAuthenticationResult, then finishes after the fragment's
                    // delay.
                    @Override
                    public void onAuthenticationComplete(byte[] bytes) {

                        isAuthenticationComplete = true;

                        SharedPreference.remove(getContext(), "PREFS_DAON_FingerprintCounter");

                        if (getBooleanExtension("cancelFragmentOnAuthComplete", false)) {
                            fp.cancel(true);
                        }
                        onAuthenticationResult(new RegisterFingerprintFragment.AuthResult(0));
                        captureComplete(getFragmentFinishDelay());
                    }

                    @Override
                    public void onAuthenticationInfo(int i, CharSequence charSequence) {

                    }

                    @Override
                    public void onAuthenticationFailed(int i) {

                        // Below API 21 a failure is reported only once isAuthenticated is set and
                        // is otherwise ignored; from API 21 every failure shows the error,
                        // notifies listeners and ends capture.
                        if (Build.VERSION.SDK_INT < 21) {
                            if (isAuthenticated) {
                                onAuthenticationResult(new RegisterFingerprintFragment.AuthResult(i));
                                notifyVerificationAttemptFailed(true, i);
                                captureFailed(i, getStatusMessage(i), getFragmentFinishDelay());
                            }
                        } else {
                            onAuthenticationResult(new RegisterFingerprintFragment.AuthResult(i));
                            notifyVerificationAttemptFailed(true, i);
                            captureFailed(i, getStatusMessage(i), getFragmentFinishDelay());
                        }
                    }

                });

            } catch (IllegalStateException e) {
                // An IllegalStateException during setup is reported as code 1002 with the
                // device-lock-disabled message.
                captureFailed(1002, getString(R.string.error_device_lock_disabled), 0);
            } catch (Exception e) {
                Log.e("DAON", "Finger authenticate exception: " + e.getMessage(), e);
                captureFailed(2, "", 0);
            }
        }
    }

    /*
     * Result callback
     */
    @Override
    protected void onAuthenticationResult(AuthResult result) {

        // Any non-zero code triggers onAuthenticationError before its status message is shown.
        if (result.getCode() == 0) {
            showMessage(R.string.fingerprint_verify_complete, false);
        } else {
            onAuthenticationError();
            showMessage(getStatusMessage(result.getCode()), false);
        }
    }

    /**
     * Adds bit 4 and, unlike the interactive path, always records store types and requests
     * attestation for keyName, which may be the default name.
     */
    private void authenticateSilently(String keyName, int flags, Bundle extras, String challenge) throws Exception {
        int flagsSilentAuth = flags | 4;
        IXAFactor fingerprintFactor = new IXAFactor(getActivity(), keyName, null, flagsSilentAuth, extras);
        getInfoExtensions().putString("keyStoreType", fingerprintFactor.getKeyStoreType());
        getInfoExtensions().putString("dataStoreType", fingerprintFactor.getDataStorageType());

        if (challenge != null) {
            // The attestation is requested for keyName.
            String attestation = fingerprintFactor.getKeyAttestationData(keyName);

            if (attestation != null) {
                getInfoExtensions().putString("key.attestation", attestation);
            } else {
                // indicates that attestation request failed
                getInfoExtensions().putString("key.attestation", "p");
            }
        }
    }
}

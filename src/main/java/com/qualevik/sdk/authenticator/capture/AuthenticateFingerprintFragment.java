/*
 * Runs fingerprint authentication for a capture screen and extends the fingerprint registration
 * fragment. authenticate first checks whether a key or a fingerprint auth key already exists. If
 * either does, the parent's flow handles the capture; otherwise this method builds a flag word and
 * a Bundle from the fragment's extensions and drives an IXAFingerprintFactor directly. Outcomes
 * from the factor's handler go to onAuthenticationResult, which shows the message, and then to
 * captureComplete or captureFailed, which end the capture. With silent registration there is no
 * prompt: the method only records key and storage details in the info extensions.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.device.IXAAuthenticationHandler;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.IXAFingerprintFactor;
import com.qualevik.sdk.device.util.DeviceInfo;

import java.security.UnrecoverableKeyException;

public class AuthenticateFingerprintFragment extends RegisterFingerprintFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daon_fingerprint, container, false);
    }

    @Override
    protected void authenticate() {
        setMessagingEnabled(true);

        boolean flamRequired = false;

        try {
            // flamRequired is true only when getKey() returns null and no fingerprint auth key is
            // present. An UnrecoverableKeyException from these checks is reported as 1007 with the
            // keys-invalidated message, and any other exception as 2 with an empty message.
            flamRequired = getKey() == null && !isFingerprintAuthKeyPresent();
        } catch (UnrecoverableKeyException uk) {
            captureFailed(1007, getString(R.string.error_keys_invalidated), 0L);
            return;
        } catch (Exception e) {
            captureFailed(2, "", 0L);
            return;
        }

        // When a key or a fingerprint auth key exists, the inherited authenticate flow handles the
        // whole capture.
        if (! flamRequired) {
            Log.d("DAON","noFLAM");
            super.authenticate();
        } else {

            try {
                Log.d("DAON","FLAM");

                // If no finger is enrolled on the device, the capture fails at once with 1001
                // before any factor is built.
                boolean hasRegisteredFinger = IXAFingerprintFactor.hasRegisteredFinger(getContext());
                if (!hasRegisteredFinger) {
                    captureFailed(1001, getString(R.string.error_no_prints), 0L);
                    return;
                }

                // The flag word starts at 16 and each option below ORs in its own bit. For
                // example, platformApiOnly plus enrollment.invalidate give 16 | 0x20 | 0x40 | 8 =
                // 120.
                int flags = 16;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    flags |= 1;
                }
                String storageSpecifier = (getKey() == null) ? "daon.fingerprint" : getKey();
                Bundle data = new Bundle();

                // The challenge extension is Base64 text decoded to bytes for the factor; the raw
                // string is kept to decide whether attestation data is read later.
                String attestationChallenge = getExtension("key.attestation.challenge", null);
                if (attestationChallenge != null) {
                    data.putByteArray("key.property.attestation.challenge", Base64.decode(attestationChallenge, Base64.DEFAULT));
                }

                String keyStoreOrder = getExtension("keyStoreOrder", null);
                if (keyStoreOrder != null) {
                    data.putString("keyStoreOrder", keyStoreOrder);
                }

                boolean platformApiOnly = getBooleanExtension("platformApiOnly", false);
                if (platformApiOnly) {
                    flags |= 0x20;
                }

                boolean invalidate = getBooleanExtension("enrollment.invalidate", false);
                if (invalidate) {
                    flags |= 0x40 | 8;
                }

                if (isEnableBackupAuthenticator()) {
                    flags |= 0x80;
                }

                Boolean forceFPAPIUsage = GlobalSettings.getInstance().isForceFingerprintAPIUsage();
                // The 0x100 bit is added only when DeviceInfo.isAPIVersionP() holds and the global
                // force-fingerprint-API setting is off.
                if (DeviceInfo.isAPIVersionP() && !forceFPAPIUsage) {
                    flags |= 0x100;
                }

                // Silent registration completes the capture at once with no delay; an exception
                // from authenticateSilently falls to the catch blocks below.
                if (isSilentRegistration()) {
                    authenticateSilently(storageSpecifier, flags, data, attestationChallenge);
                    captureComplete(0L);
                } else {

                    // fp is an inherited field, so the handler callbacks below act on this same
                    // factor instance.
                    fp = new IXAFingerprintFactor(getActivity(), storageSpecifier, null, flags, data);

                    setCustomCaptureFragment(fp);

                    if (isManaged()) {
                        Log.d("DAON", "Set fragment container " + R.id.fragment);
                        fp.setFragmentContainerId(R.id.fragment);
                    }

                    if (getKey() != null) {
                        getInfoExtensions().putString("keyStoreType", fp.getKeyStoreType());
                        getInfoExtensions().putString("dataStoreType", fp.getDataStorageType());

                        if (attestationChallenge != null) {
                            String keyAttestationData = fp.getKeyAttestationData(getKey());
                            if (keyAttestationData != null) {
                                getInfoExtensions().putString("key.attestation", keyAttestationData);
                            } else {
                                getInfoExtensions().putString("key.attestation", "p");
                            }
                        }
                    }

                    final byte[] challenge = "challenge".getBytes();
                    fp.setChallenge(challenge);
                    fp.authenticate(new IXAAuthenticationHandler() {
                        @Override
                        public void onAuthenticationComplete(byte[] signedData) {
                            // Marks completion in the inherited state. When the optional extension
                            // asks for it, the factor's UI is cancelled before the success message
                            // is shown and the capture completes after the finish delay.
                            isAuthenticationComplete = true;

                            //Remove attempt count of throttling mechanism when authentication was successful
                            SharedPreference.remove(getContext(), "PREFS_DAON_FingerprintCounter");

                            if (getBooleanExtension("cancelFragmentOnAuthComplete", false)) {
                                fp.cancel(true);
                            }
                            onAuthenticationResult(new FingerAuthenticationResult(0));
                            captureComplete(getFragmentFinishDelay());
                        }

                        @Override
                        public void onAuthenticationFailed(int reason) {
                            // Below Lollipop, a failure is reported only when the inherited
                            // isAuthenticated flag is set. On later versions every failure shows
                            // the error, notifies a failed attempt and ends the capture with the
                            // reason code.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                if (isAuthenticated) {
                                    onAuthenticationResult(new FingerAuthenticationResult(reason));
                                    notifyVerificationAttemptFailed(true, reason);
                                    // Notify app the operation has finished
                                    captureFailed(reason, getStatusMessage(reason), getFragmentFinishDelay());
                                }
                            } else {
                                onAuthenticationResult(new FingerAuthenticationResult(reason));
                                notifyVerificationAttemptFailed(true, reason);
                                // Notify app the operation has finished
                                captureFailed(reason, getStatusMessage(reason), getFragmentFinishDelay());
                            }
                        }

                        @Override
                        public void onAuthenticationAttempt(int remaining) {
                            // A non-final attempt only stores the remaining count in the inherited
                            // field and notifies the app; the capture stays open.
                            attempt = remaining;
                            notifyVerificationAttemptFailed();
                        }
                    });
                }

            } catch (IllegalStateException i) {
                // An IllegalStateException is reported as 1002 with the device-lock-disabled
                // message; any other exception is logged and reported as 2.
                captureFailed(1002, getString(R.string.error_device_lock_disabled), 0L);
            } catch (Exception e) {
                Log.e("DAON","Finger authenticate exception: "+e.getMessage(), e);
                captureFailed(2, "", 0L);
            }
        }

    }

    /**
     * Builds a plain IXAFactor with bit 4 added to the flags and records its key store type and
     * data storage type. When a challenge was supplied, it also records the attestation data for
     * the storage name, or the marker "p" when none is returned.
     */
    private void authenticateSilently(String storageSpecifier, int flags, Bundle data, String attestationChallenge) throws Exception {
        IXAFactor ft = new IXAFactor(getActivity(), storageSpecifier, null, flags | 4, data);

        getInfoExtensions().putString("keyStoreType", ft.getKeyStoreType());
        getInfoExtensions().putString("dataStoreType", ft.getDataStorageType());

        if (attestationChallenge != null) {
            String keyAttestationData = ft.getKeyAttestationData(storageSpecifier);
            if (keyAttestationData != null) {
                getInfoExtensions().putString("key.attestation", keyAttestationData);
            } else {
                getInfoExtensions().putString("key.attestation", "p");
            }
        }
    }

    @Override
    protected void onAuthenticationResult(FingerAuthenticationResult result) {
        // Status 0 means success. Any other status calls onAuthenticationError and shows the
        // message mapped from that status.
        if (result.getStatus() == 0) {
            showMessage(R.string.fingerprint_verify_complete, false);
        } else {
            onAuthenticationError();
            showMessage(getStatusMessage(result.getStatus()), false);
        }
    }
}

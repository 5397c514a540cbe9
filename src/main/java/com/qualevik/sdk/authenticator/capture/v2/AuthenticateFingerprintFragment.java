/*
 * Runs fingerprint capture for authentication, reusing the registration fragment's lifecycle,
 * callbacks and error reporting. authenticate() first checks whether a key was supplied or a
 * fingerprint auth key already exists. If so, it hands over to the inherited registration flow.
 * Otherwise it builds its own factor under a fixed literal alias, with a flag set assembled from
 * extensions and global settings, and starts a prompt whose handler records attempts, marks
 * completion and ends the capture. onAuthenticationResult is overridden so that success shows the
 * verify text rather than the enroll text.
 */
package com.qualevik.sdk.authenticator.capture.v2;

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

public class AuthenticateFingerprintFragment extends RegisterFingerprintFragment {

	@Override
	protected void authenticate() {
		
		boolean firstUseFLAM = false;

		setMessagingEnabled(true);

		try {
            // First use: no key was supplied and no fingerprint auth key exists yet
            if ((getKey() != null || isFingerprintAuthKeyPresent()) == false) {
                firstUseFLAM = true;
            }
		} catch (UnrecoverableKeyException ex) {

			// An unrecoverable key store entry ends capture with 1007, which getStatusMessage also
			// maps to the keys-invalidated text. Any other failure of the check ends with the
			// generic code 2 and an empty message.
			endCaptureWithError(1007,
					getString(R.string.error_keys_invalidated));
			
			return;

		} catch (Exception ex) {

			endCaptureWithError(2, "");
			
			return;
		}

		// When either key exists, the inherited authenticate() runs; it re-checks enrolled fingers
		// and builds its own flags starting from 24 or 26.
		if (firstUseFLAM==false) {
            Log.d("DAON","noFLAM");
            super.authenticate();
        }
		else
		{
		    try
            {
                Log.d("DAON","FLAM");
                // Checked here because this branch does not pass through the inherited
                // authenticate(), which makes the same check.
                if (IXAFingerprintFactor.hasRegisteredFinger(this.getContext()) == false) {
                    endCaptureWithError(1001, getString(R.string.error_no_prints));
                    return;
                }

                // Flags start at 16, not the inherited 24 or 26, and each option below ORs in more
                // bits. For example, on API 21 or later with platformApiOnly and backup enabled:
                // 16 | 0x20 | 0x80 = 176.
                int flags = 16;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    flags = flags | 1;
                }

                // With no supplied key the alias is a fixed literal, not the KeyAliasHelper alias
                // used by the inherited flow.
                String keyAlias = getKey();

                if(getKey()==null){
                    keyAlias = "daon.fingerprint";
                }

                Bundle properties = new Bundle();
                // The challenge extension arrives as Base64 text and is handed to the factor as
                // decoded bytes. A malformed string makes Base64.decode throw
                // IllegalArgumentException, which the catch below reports as code 2.
                String keyAttByte = getExtension("key.attestation.challenge",null);
                if (keyAttByte != null) {
                    properties.putByteArray(
                            "key.property.attestation.challenge",
                            Base64.decode(keyAttByte, Base64.DEFAULT));
                }

                String keyStoreOrder = getExtension("keyStoreOrder", null);
                if (keyStoreOrder != null) {
                    properties.putString("keyStoreOrder", keyStoreOrder);
                }

                boolean platformApiOnly = getBooleanExtension("platformApiOnly", false);
                if (platformApiOnly) {
                    flags = flags | 0x20;
                }

                // Defaults to false here, whereas the inherited flow defaults it to true, and it
                // sets two bits, 0x40 and 8.
                boolean androidInvalidate = getBooleanExtension("enrollment.invalidate", false);
                if (androidInvalidate) {
                    flags = flags | 0x40;
                    flags = flags | 8;
                }

                if (isEnableBackupAuthenticator()) {
                    flags = flags | 0x80;
                }

                Boolean forceFingerprintApi = GlobalSettings.getInstance().isForceFingerprintAPIUsage();
                if (DeviceInfo.isAPIVersionP() && !forceFingerprintApi) {
                    flags = flags | 0x100;
                }


                if (isSilentRegistration()) {
                    registerSilently(keyAlias, flags, properties, keyAttByte);
                    captureComplete(0L);
                    return;
                }

                // Kept in the inherited fp field so that stop(), cancelCapture() and lockout
                // handling can cancel this prompt through cancelFingerprintAuthentication().
                fp = new IXAFingerprintFactor(getActivity(), keyAlias, null, flags, properties);
                setCustomCaptureFragment(fp);
                if (isManaged()) {
                    Log.d("DAON", "Set fragment container " +R.id.fragment);
                    fp.setFragmentContainerId(R.id.fragment);


                }
                if (getKey() != null) {
                    getInfoExtensions().putString("keyStoreType", fp.getKeyStoreType());
                    getInfoExtensions().putString("dataStoreType", fp.getDataStorageType());
                    if (keyAttByte != null) {
                        String attestation = fp.getKeyAttestationData(getKey());
                        if (attestation != null) {
                            getInfoExtensions().putString("key.attestation", attestation);
                        } else {
                            // "p" is stored when the factor returns no attestation, so
                            // key.attestation is present whenever a challenge was supplied.
                            getInfoExtensions().putString("key.attestation", "p");
                        }
                    }
                }
                fp.setChallenge("challenge".getBytes());

                fp.authenticate(new IXAAuthenticationHandler() {
                    @Override
                    public void onAuthenticationAttempt(int attempt) {

                        // Stored before notifying because notifyVerificationAttemptFailed copies
                        // it into the info extensions and the attempt bundle.
                        AuthenticateFingerprintFragment.this.attempt = attempt;

                        notifyVerificationAttemptFailed();
                    }

                    @Override
                    public void onAuthenticationComplete(byte[] cert) {
                        // Set first so that any later start() is a no-op and stop() neither
                        // reports a cancel nor deletes a key. The preference removed next has the
                        // same name getCounterStorageId returns.
                        isAuthenticationComplete = true;
                        SharedPreference.remove(getContext(), "PREFS_DAON_FingerprintCounter");

                        if (getBooleanExtension("cancelFragmentOnAuthComplete", false)) {
                            fp.cancel(true);
                        }

                        onAuthenticationResult(new AuthResult(0));

                        // Success is passed on with the configured finish delay, while failures go
                        // through endCaptureWithAuthenticationFailure, which fails capture with no
                        // delay.
                        captureComplete(getFragmentFinishDelay());

                    }

                    @Override
                    public void onAuthenticationFailed(int error) {

                        // Before API 21 a failure is reported only while the fragment is showing,
                        // so failures that arrive after a pause or hide are dropped.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                            if (isShowing()) {
                                endCaptureWithAuthenticationFailure(error);
                            }
                        } else {
                            endCaptureWithAuthenticationFailure(error);
                        }
                    }

                    @Override
                    public void onAuthenticationInfo(int code, CharSequence message) {

                    }
                });

            } catch (IllegalStateException ex) {

                // IllegalStateException from building or starting the factor is reported as 1002,
                // the device-lock-disabled code; anything else becomes code 2.
                endCaptureWithError(1002, getString(R.string.error_device_lock_disabled));

            } catch (Exception e) {
                Log.e("DAON","Finger authenticate exception: "+e.getMessage(),e);

                endCaptureWithError(2, "");
            }
        }
	}

	@Override
	protected void onAuthenticationResult(AuthResult result) {
		// A non-zero code still runs onAuthenticationError, which deletes the auth key only if the
		// inherited flow marked an initial registration. Code 5, the cancel code, shows no
		// message.
		if (result.getCode() == 0) {
			showMessage(R.string.fingerprint_verify_complete, false);
		} else {
			onAuthenticationError();
			if (result.getCode() != 5) {
				showMessage(getStatusMessage(result.getCode()), false);
			}
		}
	}
	
	/**
	 * Adds bit 4 and creates the factor only to record store types and attestation; no prompt is
	 * shown. Attestation is looked up by keyAlias.
	 */
	private void registerSilently(String keyAlias, int flags, Bundle properties, String keyAttByte) throws Exception {
		
		flags = flags | 4;
		
		// Builds a plain IXAFactor rather than a fingerprint factor and authenticates nothing; the
		// caller marks capture complete right afterwards.
		IXAFactor factor = new IXAFactor(getActivity(), keyAlias, null, flags, properties);

		getInfoExtensions().putString("keyStoreType", factor.getKeyStoreType());
		getInfoExtensions().putString("dataStoreType", factor.getDataStorageType());

		if (keyAttByte != null) {
			String attestation = factor.getKeyAttestationData(keyAlias);
			if (attestation != null) {
				getInfoExtensions().putString("key.attestation", attestation);
			} else {
				// Same fallback as the prompted path: the attestation entry is always written when
				// a challenge string was given.
				getInfoExtensions().putString("key.attestation", "p");
			}
		}
	}

}

/*
 * Drives a fingerprint capture that registers or uses an authentication key and reports the
 * outcome to the capture framework. Lifecycle calls and managed visibility changes all funnel into
 * start() and stop(), and the showing, startPending, startCalled and pausedBySdk flags keep
 * authenticate() to one run per showing. authenticate() builds an IXAFingerprintFactor from a
 * bit-flag set, and its handler counts attempts, completes the capture or routes failures through
 * endCaptureWithAuthenticationFailure. A supplied key with no stored auth key counts as an initial
 * registration, and that key is deleted if the run fails or stops early.
 */
package com.qualevik.sdk.authenticator.capture.v2;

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
import com.qualevik.sdk.authenticator.keys.KeyAliasHelper;
import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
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
	 * True when a key was supplied but no auth key was stored when authenticate() checked. While
	 * it is set, a failure or an early stop deletes the auth key.
	 */
	private boolean					initialRegistration;
	
	/**
	 * Last attempt count reported by the factor, copied into the info extensions and the attempt
	 * bundle.
	 */
	protected int attempt;

	/**
	 * Set when code 7 or 2003 passes through cancelFragmentOnLockout and cleared by start(). While
	 * it is set, a later code 7 failure is ignored.
	 */
	protected boolean 				lockedOutBySdk;

	public final static String CUSTOM_FINGER_CAPTURE_FRAGMENT_ID = "custom.finger.capture.fragment";
	
	/**
	 * True from a start to the matching stop. Each transition checks and flips it, so start() or
	 * stop() runs at most once per change.
	 */
	private boolean 				showing;
	
	protected IXAFingerprintFactor fp;

	/**
	 * start() only calls authenticate() while this is true. Each entry point sets it just before
	 * calling start(), and start() clears it.
	 */
	private boolean startPending;
	
	/**
	 * Set by onPause when it stopped a running capture, so the next onStart restarts capture even
	 * for a managed fragment.
	 */
	private boolean pausedBySdk;

	/**
	 * Set by onStart and consumed by the next onResume, so an onStart/onResume pair begins capture
	 * once instead of twice.
	 */
	private boolean					startCalled;
	
	private boolean 				backupAuthenticatorEnabled;

	private CaptureFragment.Delay fragmentFinishDelay = CaptureFragment.Delay.DEFAULT;

	protected boolean isAuthenticationComplete = false;

	/**
	 * Null until isFingerprintAuthKeyPresent() first queries the key store; after that it holds
	 * that answer.
	 */
	private Boolean authKeyPresent = null;

	/**
	 * Set once a failure has been reported, so stop() skips cancelling and key cleanup. It is
	 * reset at the start of each authenticate().
	 */
	private boolean authFailureReported = false;

	/**
	 * Background thread started by setMenuVisibility to wait for the UI; onDestroy interrupts it.
	 */
	private Thread uiWaitThread;


	/**
	 * Sets the time delay after completing a finger capture before returning the result to the caller
	 */
	public void setFragmentFinishDelay(CaptureFragment.Delay fragmentFinishDelay) {
		this.fragmentFinishDelay = fragmentFinishDelay;
	}

	/**
	 * Gets the time delay after completing a finger capture before returning the result to the caller
	 */
	public CaptureFragment.Delay getFragmentFinishDelay() {
		return fragmentFinishDelay;
	}

	/**
	 * When true, plain failed attempts are not added to the global counter. With no key, they go
	 * through incrementFailuresAndCheckForLock instead.
	 */
	protected boolean isFingerSdkLocking() {
		return getBooleanExtension("sdk.locking", false);
	}
	
	@Override
	public void setMenuVisibility(final boolean visible) {
		Log.d("fingerfragment", "setMenuVisibility(). visible = " + visible);
		super.setMenuVisibility(visible);

		// Recorded before any wait so that the posted callback can check the fragment is still
		// visible once the UI is ready.
		mManagedVisible = visible;

		if (visible) {
	        if (isFragmentUIActive()) {
				onVisible(true);
	        } else {
	        	// Spin up a thread to wait until the fragment UI is ready.
	        	if (uiWaitThread != null && uiWaitThread.isAlive()) {
	        		// Only one wait thread runs at a time; a repeated visible call relies on the
	        		// callback of the thread already waiting.
	        		return;
	        	}
	        	uiWaitThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Polls every 500 ms until the UI is active. If the wait is
							// interrupted, the thread ends without posting.
							while (!isFragmentUIActive()) {
								synchronized (semaphore) {
									semaphore.wait(500);
								}
							}
						} catch (InterruptedException ex) {
							return;
						} catch (Exception ex) {
							Log.e("DAON", "THREAD: " + ex.getMessage());
						}

						// onVisible changes fragment state and starts capture, so it is posted to
						// handler rather than run on this background thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (mManagedVisible) {
									onVisible(true);
								}
							}
						});
					}
				});
	        	uiWaitThread.start();
	        }
		} else {
	        // Hiding before the UI is active does nothing here; a waiting thread then skips
	        // onVisible because mManagedVisible is already false.
	        if (isFragmentUIActive()) {
				onVisible(false);
	        }
		}
	}

	@Override
	protected void onVisible(boolean visible) {	
		Log.d("fingerfragment", "onVisible(). visible = " + visible + ", showing = " + showing);
		

		// only command if current value is different
		if (visible) {
			if (!showing) {
				showing = true;
				startPending = true;
				start();
			}
		} else {
			if (showing) {
				showing = false;
				stop();
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("fingerfragment", "onCreateView()");

		View view = inflater.inflate(R.layout.daon_fingerprint, container, false);

		return view;
	}

	
	@Override
	public void onResume() {
		Log.d("fingerfragment", "onResume(). startCalled = " + startCalled);

		super.onResume();

		// In a normal start, onStart sets startCalled and this call only resets it. A resume
		// without a preceding onStart begins capture here.
		if (!startCalled) {
			showing = true;
			
			pausedBySdk = false;
			startPending = true;
			start();
		} else {
			startCalled = false;
		}


	}

	@Override
	public void onPause() {
		Log.d("fingerfragment", "onPause()");
		
		super.onPause();

		// no stop if not shown
		if (showing) {
			showing = false;	
	
			pausedBySdk = true;
			stop();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (uiWaitThread != null) {
			uiWaitThread.interrupt();
			uiWaitThread = null;
		}
	}

	@Override
	public void onStart() {
		Log.d("fingerfragment", "onStart()");
		
		super.onStart();

		startCalled = true;

		// Unmanaged fragments start on every onStart. Managed ones wait for setMenuVisibility
		// unless onPause had stopped them.
		if (!isManaged() || pausedBySdk) {
			
			showing = true;
			pausedBySdk = false;
			startPending = true;
			start();	
		}
	}

	@Override
	protected void start() {
		// isAuthenticationComplete blocks any restart after success, so resuming or re-showing a
		// finished fragment does not prompt again.
		if (startPending && !isAuthenticationComplete) {
			lockedOutBySdk = false;
			startPending = false;
			
			Log.d("fingerfragment", "start()");

			super.start();

			stopWatch.start();

			Log.d("fingerfragment", "call authenticate with no delay");
			authenticate();
		}
	}

	protected void stop() {
		Log.d("fingerfragment", "stop()");

		// After a reported failure the prompt and key cleanup were already handled, so nothing
		// more is done.
		if (!authFailureReported) {

			cancelFingerprintAuthentication();

			// With cancelOnLoseFocus, losing focus before success ends capture as a cancel (code
			// 5), and onAuthenticationResult also removes an initial registration key. Otherwise
			// only that key is removed.
			if (getBooleanExtension("cancelOnLoseFocus", false) && !isAuthenticationComplete && !isCancelledByParentActivity()) {
				Log.d("fingerfragment", "Cancel on pause");

				onAuthenticationResult(new AuthResult(5));
				cancelCapture();
			} else {
				if (initialRegistration && !isAuthenticationComplete) {
					deleteFingerprintAuthKey();
				}
			}
		}
	}

	protected void authenticate() {
		
		Log.d("fingerfragment", "authenticate()");

		authFailureReported = false;
		
		setMessagingEnabled(true);

		// Ends with 1001 before any key work when the device has no enrolled fingerprint.
		if (IXAFingerprintFactor.hasRegisteredFinger(getContext()) == false) {
			endCaptureWithError(1001, getString(R.string.error_no_prints));
			return;
		}

		try {
			if (getKey() == null) {
				initialRegistration = false;
			} else {
				// A supplied key with no stored auth key marks an initial registration; with no
				// key it is never one.
				initialRegistration = !isFingerprintAuthKeyPresent();
			}
		} catch (UnrecoverableKeyException ex) {
			// On this exception initialRegistration keeps its previous value and the flow
			// continues.
			Log.w("DAON", "Canary key corrupted. Continue processing.");
		} catch (Exception ex) {
			endCaptureWithError(2, "");
			return;
		}

		Log.d("fingerfragment", "authenticate(): initialReg = " + initialRegistration);

		// Base flags are 24, or 26 with no key, and options OR in more bits. For example, with no
		// key, default extensions, API 21 or later and isAPIVersionP() false: 26 | 0x40 = 90.
		int flags = 24;
		
		if (getKey() == null) {
			flags = 26;
		}

		int version = android.os.Build.VERSION.SDK_INT;

		try {
			if (version < android.os.Build.VERSION_CODES.LOLLIPOP) {
				flags = flags | 1;
			}

			boolean platformApiOnly = getBooleanExtension("platformApiOnly", false);
			if (platformApiOnly) {
				flags = flags | 0x20;
			}

			// Defaults to true here, so 0x40 is set unless the extension turns it off.
			boolean androidInvalidate = getBooleanExtension("enrollment.invalidate", true);
			if (androidInvalidate) {
				flags = flags | 0x40;
			}

			if (backupAuthenticatorEnabled) {
				flags = flags | 0x80;
			}

			Boolean forceFingerprintApi = GlobalSettings.getInstance().isForceFingerprintAPIUsage();
			if (DeviceInfo.isAPIVersionP() && !forceFingerprintApi) {
				flags = flags | 0x100;
			}

			if (isSilentRegistration()) {

				// Silent registration adds bit 4, only creates the factor for the alias and
				// completes with result 0 without any prompt.
				flags = flags | 4;

				try {
					new IXAFactor(getActivity(), KeyAliasHelper.getAlias(this.getContext()), null, flags, null);
				}catch(UnrecoverableKeyException ex){
					// The unrecoverable alias is cleared so that KeyAliasHelper yields a new one,
					// and creation is retried once. A second failure reaches the generic catch as
					// code 2.
					KeyAliasHelper.clearAlias(this.getContext());
					new IXAFactor(getActivity(), KeyAliasHelper.getAlias(this.getContext()), null, flags, null);
				}
				isAuthenticationComplete = true;
				completeCaptureAndRegisterKeys(0);

				return;
			}

			try {
				fp = new IXAFingerprintFactor(getActivity(), KeyAliasHelper.getAlias(getContext()), null, flags, null);
			}catch(UnrecoverableKeyException ex){
				// Without a supplied key, an unrecoverable alias is reported as 1002 instead of
				// being replaced.
				if(getKey()==null){
					endCaptureWithError(1002, getString(R.string.error_device_lock_disabled));
					return;
				}
				KeyAliasHelper.clearAlias(this.getContext());
				fp = new IXAFingerprintFactor(getActivity(), KeyAliasHelper.getAlias(getContext()), null, flags, null);
			}


			// A failing factory lookup, instantiation or cast throws here and ends capture with
			// code 2.
			setCustomCaptureFragment(fp);

			if (isManaged()) {
				fp.setFragmentContainerId(R.id.fragment);
			}

			fp.setChallenge("challenge".getBytes());

			fp.authenticate(new IXAAuthenticationHandler() {

				@Override
				public void onAuthenticationAttempt(int attempt) {
					Log.d("fingerfragment", "onAuthenticationAttempt(" + attempt + ")");

					RegisterFingerprintFragment.this.attempt = attempt;

					notifyVerificationAttemptFailed();
				}

				@Override
				public void onAuthenticationComplete(byte[] cert) {
					Log.d("fingerfragment", "onAuthenticationComplete()");
					// Marked complete first so that start() will not run again and stop() will not
					// treat the key as an abandoned registration.
					isAuthenticationComplete = true;

					// getContext() is null once the fragment is detached; the counter preference
					// is then left in place.
					if(getContext() != null) {
						SharedPreference.remove(getContext(), "PREFS_DAON_FingerprintCounter");
					}

					if (getBooleanExtension("cancelFragmentOnAuthComplete", false)) {
						cancelFingerprintAuthentication();
					}

					onAuthenticationResult(new AuthResult(0));

					completeCaptureAndRegisterKeys(0, 0, getFragmentFinishDelay());
				}

				@Override
				public void onAuthenticationFailed(int error) {
					Log.d("fingerfragment", "onAttemptFailed(" + error + ")");

					// Before API 21 a failure is reported only while the fragment is showing; on
					// later versions every failure is reported.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
						if (showing) {
							endCaptureWithAuthenticationFailure(error);
						}
					} else {
						endCaptureWithAuthenticationFailure(error);
					}
				}

				@Override
				public void onAuthenticationInfo(int code, CharSequence message) {}
			});
		}
		catch (IllegalStateException | InvalidAlgorithmParameterException ex) {
			endCaptureWithError(1002, getString(R.string.error_device_lock_disabled));
		} catch (Exception e) {
			Log.e("DAON", "Finger authenticate exception: " + e.getMessage(), e);
			endCaptureWithError(2, "");
		}
	}


	protected void endCaptureWithAuthenticationFailure(int errorCode) {
		// Prevents stop() from cancelling and cleaning up again

		authFailureReported = true;


		// Runs for every code, cancels included, so a failed initial registration always loses its
		// key before anything is reported.
		onAuthenticationResult(new AuthResult(errorCode));
		
		String err = getStatusMessage(errorCode);
		
		// getStatusMessage treats 5 and 10 as cancel codes, and these count as failed verification
		// attempts only when verificationAttemptOnCancel is set. For example, code 7 is always
		// reported, but code 10 only with that option.
		if (isVerificationAttemptOnCancel() == true) {
			notifyVerificationAttemptFailed(true, errorCode);
		} else if ((errorCode != 5) && (errorCode != 10)) {
			notifyVerificationAttemptFailed(true, errorCode);
		}

		// Cancels are audited only in unmanaged fragments; for example, code 10 in a managed
		// fragment gives audit = false.
		boolean audit = !isManaged() || (errorCode != 5 && errorCode != 10);
		
		// Code 7 after an SDK lockout is dropped so the capture is not failed twice. Otherwise the
		// prompt is cancelled before the failure is reported.
		if (errorCode == 7) {
			if (lockedOutBySdk) {
				Log.d("fingerfragment", "Already locked out by SDK. Don't process failure.");
				return;
			} else {
				Log.d("fingerfragment", "Cancel fingerprint dialog on lock.");
				cancelFingerprintAuthentication();
			}
		}

		// Code 5 ends here without a captureFailed call.
		if (errorCode != 5) {			
			captureFailed(errorCode, err, 0L, audit);
		}		
	}
		
	/**
	 * Goes through this class's captureFailed override, so lockout codes also cancel the prompt.
	 */
	protected void endCaptureWithError(int errorCode, String err) {
		captureFailed(errorCode, err, 0L);
	}
	
	private void cancelFingerprintAuthentication() {
		Log.d("fingerfragment", "cancelFingerprintAuthentication");
		if (fp != null) {
			// Without an attached activity the prompt is not cancelled and fp is kept. After a
			// cancel fp is null, so repeated calls do nothing.
			if (this.getActivity() != null) {
				fp.cancel(true);
				fp = null;
			}
		}
	}
	
	protected void notifyVerificationAttemptFailed() {
		notifyVerificationAttemptFailed(false, 0);
	}
	
	protected void notifyVerificationAttemptFailed(boolean withError, int errorCode) {

		boolean sdkLocking = isFingerSdkLocking();

		// Only plain attempts bump the global counter, and only when SDK locking is off.
		if (!withError && !sdkLocking) {
			GlobalAuthAttempts.getInstance().increment();
		}
		
		getInfoExtensions().putInt("info.attempts", attempt);
		
		Bundle bundle = new Bundle();
		
		if (withError) {
			bundle.putInt("errorCode", errorCode);
		}

		bundle.putInt("attempt", attempt);
		
		bundle.putInt("globalAttempt", GlobalAuthAttempts.getInstance().getValue());

		// With SDK locking, no key and a plain attempt, the failure goes through
		// incrementFailuresAndCheckForLock with the finish delay instead of being sent at once.
		if (getKey() == null && !withError && sdkLocking) {
			incrementFailuresAndCheckForLock(bundle, getFragmentFinishDelay());
		} else {
			notifyVerificationAttemptFailed(getHandlerID(), bundle, 0L);
		}
	}

	@Override
	protected void onAttempt(int attempt, boolean cancelled) {
		if (cancelled) {
			showMessage(R.string.fingerprint_verify_warning, false);
		}
	}
	
	protected void cancelCapture() {
		cancelFingerprintAuthentication();
		captureFailed(5, null, 0L);
	}

	protected boolean cancelFragmentOnLockout(int code) {
		if (code == 7 ||
		    code == 2003) {
			Log.d("fingerfragment", "cancel fragment on lockout");
			lockedOutBySdk = true;
			// lockedOutBySdk is set for either lockout code, but only managed fragments ask the
			// caller to cancel the prompt.
			return isManaged() ? true : false;
		}
		return false;
	}
	
	@Override
	protected void captureFailed(int result, String msg, long delay) {
		if (cancelFragmentOnLockout(result)) {		
			Log.d("fingerfragment", "Cancel fingerprint dialog on lock.");
			cancelFingerprintAuthentication();
		}			
		super.captureFailed(result, msg, delay);
	}

	protected String getStatusMessage(int code) {
		// Returns null while detached and an empty string for 1010; unlisted codes map to the
		// default error text.
		if (getActivity() != null && isAdded()) {
			switch(code) {
				case 1:
					return getString(R.string.error_hw_unavailable);
				case 3:
					return getString(R.string.error_timeout);
				case 5:
				case 10:
					return getString(R.string.error_cancel);
				case 7:
					return getString(R.string.error_lockout);
				case 9:
					return getString(R.string.error_permanent_lockout);
				case 1001:
					return getString(R.string.error_no_prints);
				case 1002:
					return getString(R.string.error_device_lock_disabled);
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
				case 1008:
					return getString(R.string.error_user_not_authenticated);
				case 1009:
					return getString(R.string.error_permission_denied);
				case 1010:
					return "";
				default:
					return getString(R.string.error_default);
			}
		}

		return null;
	}
	

	protected void onAuthenticationResult(AuthResult result) {
		if (result.getCode() == 0) {
			showMessage(R.string.fingerprint_enroll_complete, false);
		} else {
			onAuthenticationError();
			if (result.getCode() != 5) {
				showMessage(getStatusMessage(result.getCode()), false);
			}
		}
	}

	protected void onAuthenticationError() {
		// Clean up keys in case of any failure during initial registration
		if (initialRegistration) {
			deleteFingerprintAuthKey();
		}
	}	
	
	/**
	 * Carries a result code: 0 is success and any other value is an error code that
	 * getStatusMessage maps to text.
	 */
	class AuthResult {

		private final int code;

		AuthResult(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}	
	}

	protected boolean isShowing() {
		return showing;
	}

	@Override
	protected String getCounterStorageId() {
		return "PREFS_DAON_FingerprintCounter";
	}

	public boolean isEnableBackupAuthenticator() {
		return backupAuthenticatorEnabled;
	}
	
	public void setEnableBackupAuthenticator(boolean backupAuthenticatorEnabled) {
		this.backupAuthenticatorEnabled = backupAuthenticatorEnabled;
	}

	public boolean isSilentRegistration() {
		boolean silent = getBooleanExtension("silent.registration", false);
		if (!silent) {
			silent = getBooleanExtension("silent", false);
		}
		// Either extension turns silent mode on, but only when a key was supplied.
		return (silent && getKey() != null) ? true : false;
	}

	public boolean isVerificationAttemptOnCancel() {
		return getBooleanExtension("verificationAttemptOnCancel", false);
	} 

	/**
	 * Each call asks SecureStorageFactory for a key store configured with algorithm EC.
	 */
	protected SecureKeyStore getAuthKeyStore() throws SecurityFactoryException {
		Bundle settings = new Bundle();
		settings.putString("key.property.algorithm", "EC");
		return SecureStorageFactory.getKeyStoreInstance(getContext(), settings);
	}
	
	/**
	 * Errors are logged and swallowed, so stop() and the failure handling continue even when the
	 * key cannot be removed.
	 */
	protected void deleteFingerprintAuthKey() {
		try {
			Log.d("fingerfragment", "deleteFingerprintAuthKey()");

			getAuthKeyStore().removeKey(KeyAliasHelper.getAlias(this.getContext()));
		} catch (KeyStoreException ex) {
			Log.w("DAON", "Failed to remove " + KeyAliasHelper.getAlias(this.getContext()) + " probably because it has been invalidated by the OS");
		} catch (Exception e) {
			Log.e("DAON", "Failed to remove " + KeyAliasHelper.getAlias(this.getContext()) + ".", e);
		}
	}

	protected boolean isFingerprintAuthKeyPresent() throws Exception {
		// Only the first call queries the store; later calls on this instance return the stored
		// answer. An exception from the store propagates and leaves the field null.
		if (authKeyPresent == null) {
			authKeyPresent = getAuthKeyStore().hasKey(KeyAliasHelper.getAlias(this.getContext()));
		}
		return authKeyPresent;
	}

	/**
	 * Acts only when the SDK has a factory that names a class for the custom id. That class needs
	 * an accessible no-argument constructor and must implement IXAFingerprintCaptureFragment, or
	 * the call throws.
	 */
	protected void setCustomCaptureFragment(IXAFingerprintFactor factor) throws Exception {
		CaptureFragmentFactory factory = AuthenticatorSdk.getInstance().getCaptureFragmentFactory();
		if (factory != null) {
			Class<?> fragmentClass = factory.getExtraAuthenticationFragment
					(Authenticator.Factor.FINGERPRINT, Authenticator.Type.STANDARD, CUSTOM_FINGER_CAPTURE_FRAGMENT_ID);
			if (fragmentClass != null) {
				factor.setCaptureFragment((IXAFingerprintCaptureFragment)fragmentClass.newInstance());
			}
		}
	}
}

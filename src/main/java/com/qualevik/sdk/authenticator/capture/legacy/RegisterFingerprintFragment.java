/*
 * Drives a fingerprint capture that registers the fingerprint key. start() or onResume() call
 * authenticate(), which checks for enrolled prints, decides whether this run creates the
 * fingerprint key, and builds a purposes bit mask from extensions and settings. It then either
 * creates the key silently through IXAFactor or hands an IXAFingerprintFactor a callback whose
 * results flow through onAuthenticationResult into completeCaptureAndRegisterKeys or
 * captureFailed. The lifecycle methods and the callbacks share the flags isAuthenticated,
 * isAuthenticationComplete, ignorePause and authVisible, which keep authenticate from starting
 * twice and decide when a pause cancels. onStop and onAuthenticationError delete a key created in
 * this run that never completed.
 */
package com.qualevik.sdk.authenticator.capture.legacy;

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

/**
 * <p>
 * Fragment that registers the fingerprint factor and shows status and error messages to the user.
 * </p>
 */
public class RegisterFingerprintFragment extends CaptureFragment {

    /**
     * Returned as the counter storage id, and also the preference key removed after a successful
     * capture, so the stored counter resets on success.
     */
    private static final String INKEY = "PREFS_DAON_FingerprintCounter";

    public static final String CUSTOM_FINGER_CAPTURE_FRAGMENT_ID = "custom.finger.capture.fragment";

    /**
     * Last attempt number reported by the factor; copied into the info extensions and into each
     * failure bundle.
     */
    protected int attempt;
    /**
     * Set once authenticate has been started for the current session; cleared when the fragment is
     * hidden or on a pause that is not ignored, which lets onResume start again.
     */
    protected boolean isAuthenticated = false;
    /**
     * True after a successful or silent completion; stops onResume from restarting and stops
     * onStop from deleting the key.
     */
    protected boolean isAuthenticationComplete = false;
    /**
     * Stays null until authenticate builds it, and also on the silent path, which is why onVisible
     * and onDestroy check for null.
     */
    protected IXAFingerprintFactor fp;
    
	/**
	 * True when getKey() is non-null but the key store has no fingerprint key under the current
	 * alias, meaning this run creates that key and must remove it if capture does not finish.
	 */
	private boolean initialRegistration;
    private boolean enableBackupAuthenticator = false;
	private boolean authVisible = false;
    /**
     * Lets the first onPause after a start pass without effect; that pause clears the flag, so a
     * later pause resets the session and may cancel.
     */
    private boolean ignorePause = true;
    private Delay fragmentFinishDelay = Delay.DEFAULT;
	/**
	 * Cached result of isFingerprintAuthKeyPresent; null means the store has not been asked yet.
	 */
	private Boolean authKeyPresent = null;

    /**
     * Code 0 means success; any other value is an error code from the factor, or 5 for a cancel on
     * pause.
     */
    class AuthResult {
        private final int code;

        AuthResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    };

    @Override
    protected String getCounterStorageId() {
        return INKEY;
    }
    public Delay getFragmentFinishDelay() {
        return fragmentFinishDelay;
    }
    /**
     * Silent only when either extension is set and getKey() is non-null; authenticate then creates
     * the key without showing a prompt.
     */
    public boolean isSilentRegistration() {
        return (getBooleanExtension("silent.registration", false) || getBooleanExtension("silent", false)) &&
                (getKey() != null);
    }
    protected void notifyVerificationAttemptFailed() {
        notifyVerificationAttemptFailed(false, 0);
    }
    protected void notifyVerificationAttemptFailed(boolean hasError, int errorCode) {
        // Codes 5 and 10, which getStatusMessage maps to the cancel message, are not reported as
        // attempts unless verificationAttemptOnCancel is set.
        if (((errorCode == 5) || (errorCode == 10)) && (!isVerificationAttemptOnCancel())) {
            return;
        }
        boolean locking = getBooleanExtension("sdk.locking", false);
        // Only plain failures with no error code raise the global counter, and only when
        // sdk.locking is off. Example: hasError false and locking false sends a bundle with
        // attempt and the raised globalAttempt but no errorCode.
        if (!hasError && !locking) {
            GlobalAuthAttempts.getInstance().increment();
        }
        getInfoExtensions().putInt("info.attempts", attempt);
        Bundle data = new Bundle();
        if (hasError) {
            data.putInt("errorCode", errorCode);
        }
        data.putInt("attempt", attempt);
        data.putInt("globalAttempt", GlobalAuthAttempts.getInstance().getValue());
        // With locking on, no key and no error, the failure goes through the lock check using the
        // finish delay; every other case is reported at once with zero delay.
        if (getKey() == null && !hasError && locking) {
            incrementFailuresAndCheckForLock(data, getFragmentFinishDelay());
        } else {
            notifyVerificationAttemptFailed(getHandlerID(), data, 0L);
        }
    }
    @Override
    protected void captureFailed(int error, String sysError, long delayInMs) {
        // Capture on the factor is cancelled before the base class handles the failure.
        if (cancelFragmentOnLockout(error) == true) {
            fp.cancel(true);
        }
        super.captureFailed(error, sysError, delayInMs);
    }
    protected boolean cancelFragmentOnLockout(int error) {
        // Holds only when cancelFragmentOnAuthComplete is set and the error is 7 (the lockout
        // message in getStatusMessage) or 2003.
        return (getBooleanExtension("cancelFragmentOnAuthComplete", false) == true &&
                (error == 7 ||
                 error == 2003));
    }
    public boolean isVerificationAttemptOnCancel() {
        return getBooleanExtension("verificationAttemptOnCancel", false);
    }

	@Override
	protected void start() {
        Log.d("fingerfragment", "start(). isAuthenticated: " + isAuthenticated);
        isAuthenticationComplete = false;
		// isAuthenticated is set before authenticate runs, so repeated start calls or onResume do
		// not start a second capture, and ignorePause makes the next onPause pass.
		if (this.isAuthenticated == false) {
            this.isAuthenticated = true;
            this.ignorePause = true;
            Log.d("fingerfragment", "call authenticate with no delay");
            authenticate();
		}
	}

    protected void authenticate() {
        Log.d("fingerfragment", "authenticate()");
        
        setMessagingEnabled(true);

        //has prints on the device
        if(!IXAFingerprintFactor.hasRegisteredFinger(getContext())){
            captureFailed(1001, getString(R.string.error_no_prints), 0L);
            return;
        }
        
        try {
        	// An UnrecoverableKeyException is only logged, leaving initialRegistration at its
        	// earlier value; any other exception ends with code 2.
        	this.initialRegistration = getKey() != null && !isFingerprintAuthKeyPresent();
        } catch (UnrecoverableKeyException e) {
			Log.w("DAON", "Canary key corrupted. Continue processing.");
		} catch (Exception e) {
			captureFailed(2, "", 0L);
			return;
		}

		Log.d("fingerfragment", "authenticate(): initialReg = " + this.initialRegistration);

        // The mask starts at 24, or 26 when getKey() is null, then gains single bits: 0x1 below
        // Lollipop, 0x20 with platformApiOnly, 0x40 unless enrollment.invalidate is false (default
        // true), 0x80 with a backup authenticator, 0x100 on P unless API usage is forced. Example:
        // key present, P device, defaults, no backup gives 24 | 0x40 | 0x100 = 344.
        int purposes = 24;
        // Fixed challenge bytes handed to the factor through setChallenge.
        byte[] chall = "challenge".getBytes();
        
        if (getKey() == null) {
            // also generate a key pair
            purposes = 26;
		}
		try {
        	
	        int sdkVersion = android.os.Build.VERSION.SDK_INT;
			if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
	            purposes |= 0x1;
	        }
	        
	        if ( getBooleanExtension("platformApiOnly", false) ){
	            purposes |= 0x20;
	        }

            if (getBooleanExtension("enrollment.invalidate", true)){
                purposes |= 0x40;
            }

            if (enableBackupAuthenticator) {
                purposes |= 0x80;
            }

        	Boolean forceApiUsage = GlobalSettings.getInstance().isForceFingerprintAPIUsage();
            if (DeviceInfo.isAPIVersionP() && !forceApiUsage) {
                purposes |= 0x100;
            }
	        // Silent path adds 0x4 and only constructs an IXAFactor, whose object is not kept. An
	        // unrecoverable key resets the alias and retries once, and a second failure reaches
	        // the outer catch. Marking the run complete before completing with 0 keeps onStop from
	        // deleting the new key.
	        if(isSilentRegistration()){
	            purposes |= 0x4;
	    		try {
		    		new IXAFactor(getActivity(), KeyAliasHelper.getKeyAlias(getContext()), null, purposes, null);
				} catch (UnrecoverableKeyException e) {
					KeyAliasHelper.resetKeyAlias(getContext());
		    		new IXAFactor(getActivity(), KeyAliasHelper.getKeyAlias(getContext()), null, purposes, null);
				}
				
	            this.isAuthenticationComplete = true;
	            completeCaptureAndRegisterKeys(0);
	            return;
	        }

	        try {
	            // Same single retry after an alias reset, except that with no getKey() value the
	            // capture fails with 1002 and the alias is left as is.
	            fp = new IXAFingerprintFactor(getActivity(), KeyAliasHelper.getKeyAlias(getContext()), null, purposes, null);
	        } catch(UnrecoverableKeyException e) {
	        	if (getKey() == null) {
	                captureFailed(1002, getString(R.string.error_device_lock_disabled), 0L);
	        		return;
	        	}
	            KeyAliasHelper.resetKeyAlias(getContext());
	            fp = new IXAFingerprintFactor(getActivity(), KeyAliasHelper.getKeyAlias(getContext()), null, purposes, null);
	        }
            // Reflection or cast errors thrown here fall into the generic catch and end as code 2.
            setCustomCaptureFragment(fp);
            // In managed mode the factor's UI goes into this fragment's R.id.fragment container.
            if (isManaged()) {
                fp.setFragmentContainerId(R.id.fragment);
            }
	        
	        fp.setChallenge(chall);
	        
	        fp.authenticate(new IXAAuthenticationHandler() {
	        	
	            @Override
	            public void onAuthenticationInfo(int messageId, CharSequence sysError) {
                    // Do nothing
	            }
	
	            @Override
	            public void onAuthenticationAttempt(int attempt) {
	                Log.d("fingerfragment", "onAuthenticationAttempt(" + attempt + ")");
                    // Stored before reporting so notifyVerificationAttemptFailed sends the current
                    // number.
                    RegisterFingerprintFragment.this.attempt = attempt;
	                notifyVerificationAttemptFailed();
	            }

	            @Override
                public void onAuthenticationComplete(byte[] authenticationCode) {
	                Log.d("fingerfragment", "onAuthenticationComplete()");

                    // Set first so a later onStop or onPause neither deletes the key nor reports a
                    // cancel; getContext() can be null if the fragment is already detached, so the
                    // counter removal is skipped then.
                    RegisterFingerprintFragment.this.isAuthenticationComplete = true;
                    if (getContext() != null) {
                        SharedPreference.remove(getContext(), INKEY);
                    }

                    if (getBooleanExtension("cancelFragmentOnAuthComplete", false)) {
                        fp.cancel(true);
                    }
                    AuthResult authResult = new AuthResult(0);
	                onAuthenticationResult(authResult);
                    // Completion waits for the configured finish delay, while the success message
                    // is already shown by onAuthenticationResult.
                    completeCaptureAndRegisterKeys(0, 0, getFragmentFinishDelay());
	            }
	
	            @Override
	            public void onAuthenticationFailed(int errorCode) {
	                Log.d("fingerfragment", "onAttemptFailed(" + errorCode + ")");
					boolean reportFailure = true;
					// reportFailure is passed to captureFailed, so in managed mode a cancel code
					// still ends capture but is not reported as a failure.
					if (isManaged() && ((errorCode == 5) || (errorCode == 10))) {
						//in a managed scenario, a cancellation doesn't mean the authentication failed.
						reportFailure = false;
					}
	                // Below Lollipop a failure is handled only while isAuthenticated is set, so
	                // failures after the fragment was hidden or paused are dropped; newer versions
	                // always handle it. Order: message and key cleanup, attempt report, then
	                // captureFailed.
	                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	                    if (isAuthenticated) {
	                        AuthResult authResult = new AuthResult(errorCode);
	                        onAuthenticationResult(authResult);
	                        notifyVerificationAttemptFailed(true, errorCode);
	                        captureFailed(errorCode, getStatusMessage(errorCode), getFragmentFinishDelay(), reportFailure);
	                    }
	                } else {
	                    AuthResult authResult = new AuthResult(errorCode);
	                    onAuthenticationResult(authResult);
	                    notifyVerificationAttemptFailed(true, errorCode);
	                    captureFailed(errorCode, getStatusMessage(errorCode), getFragmentFinishDelay(), reportFailure);
	                }
	            }
	        });           

        } catch (IllegalStateException e) {
            // IllegalStateException and InvalidAlgorithmParameterException both end with 1002 and
            // the device-lock message; any other exception is logged and ends with code 2.
            captureFailed(1002, getString(R.string.error_device_lock_disabled), 0L);
        } catch (InvalidAlgorithmParameterException e) {
            captureFailed(1002, getString(R.string.error_device_lock_disabled), 0L);
        } catch (Exception e) {
	        	Log.e("DAON", "Finger authenticate exception: " + e.getMessage(), e);
	            captureFailed(2, "", 0L);
        }
    }
    
    /**
     * Asks the SDK's capture fragment factory for a fingerprint STANDARD fragment class under
     * CUSTOM_FINGER_CAPTURE_FRAGMENT_ID; a returned class is instantiated with its no-argument
     * constructor and set on the factor, otherwise the factor keeps its own UI.
     */
    protected void setCustomCaptureFragment(IXAFingerprintFactor fingerprintFactor) throws Exception {
        CaptureFragmentFactory captureFragmentFactory = AuthenticatorSdk.getInstance().getCaptureFragmentFactory();
        if (captureFragmentFactory != null) {
            Class<?> extraFragment = captureFragmentFactory.getExtraAuthenticationFragment(Authenticator.Factor.FINGERPRINT,
                    Authenticator.Type.STANDARD, CUSTOM_FINGER_CAPTURE_FRAGMENT_ID);
            if (extraFragment != null) {
                IXAFingerprintCaptureFragment delegateFragment = (IXAFingerprintCaptureFragment)extraFragment.newInstance();
                fingerprintFactor.setCaptureFragment(delegateFragment);
            }
        }
    }
    
    /**
     * Returns null when the fragment is not attached to an activity, 1010 gives an empty message,
     * and unknown codes give the default error text.
     */
    protected String getStatusMessage(int code) {
    	String message = null;
        if (getActivity() != null && isAdded()) {
            switch (code) {
                case 1:
                    message = getString(R.string.error_hw_unavailable);
                    break;
                case 3:
                    message = getString(R.string.error_timeout);
                    break;
                case 5:
                case 10:
                    message = getString(R.string.error_cancel);
                    break;
                case 7:
                    message = getString(R.string.error_lockout);
                    break;
                case 9:
                    message = getString(R.string.error_permanent_lockout);
                    break;
                case 1001:
                    message = getString(R.string.error_no_prints);
                    break;
                case 1002:
                    message = getString(R.string.error_device_lock_disabled);
                    break;
                case 1003:
                    message = getString(R.string.error_no_private_key);
                    break;
                case 1004:
                    message = getString(R.string.error_no_challenge);
                    break;
                case 1005:
                    message = getString(R.string.error_no_keys);
                    break;
                case 1006:
                    message = getString(R.string.error_sign);
                    break;
                case 1007:
                	message = getString(R.string.error_keys_invalidated);
                    break;
                case 1008:
                	message = getString(R.string.error_user_not_authenticated);
                    break;
                case 1009:
                    message = getString(R.string.error_permission_denied);
                    break;
                case 1010:
                    //no message needed
                    message = "";
                    break;
                default:
                    message = getString(R.string.error_default);
                    break;
            } // code
    	}
        return message;
    }
    
	@Override
	protected void onVisible(boolean visible) {
        Log.d("fingerfragment", "onVisible(" + visible + ")");
		// Hiding cancels a running capture and clears isAuthenticated and authVisible so onResume
		// may restart later; showing only sets authVisible.
		if (visible == false) {
			if (fp != null) {
				Log.d("DAON", "Cancel fingerprint");
				fp.cancel(true);
			}
            this.authVisible = false;
            isAuthenticated = false;
        } else {
            this.authVisible = true;
        }
	}
	
	@Override
	public void onStart() {
        Log.d("fingerfragment", "onsStart()");
		super.onStart();
	}
	
	@Override
	public void onStop() {
        Log.d("fingerfragment", "onStop(). isAuthenticationComplete: " + isAuthenticationComplete + ", initialReg: " + initialRegistration);
		super.onStop();
		// Deletes the key created by this initial registration when the fragment stops before
		// completing; a KeyStoreException is only logged as a warning.
		if (initialRegistration && !this.isAuthenticationComplete) {
			try {
				getAuthKeyStore().removeKey(KeyAliasHelper.getKeyAlias(getContext()));
			} catch(KeyStoreException kse) {
				Log.w("DAON", "Failed to remove " + KeyAliasHelper.getKeyAlias(getContext()) + " probably because it has been invalidated by the OS");
			} catch (Exception e) {
				Log.e("DAON", "Failed to remove " + KeyAliasHelper.getKeyAlias(getContext()) + ".", e);
			}
		}
	}
	
    @Override
    public void onPause() {
        Log.d("fingerfragment", "onPause(). isAuthenticated: " + this.isAuthenticated + ", ignorePause: " + ignorePause + ", isAuthenticationComplete: " + isAuthenticationComplete + ", isCancelledByParentActivity: " + this.isCancelledByParentActivity());
        super.onPause();
        // Trace after start: the first pause finds ignorePause true and only clears it; the next
        // pause clears isAuthenticated, may cancel, and otherwise leaves ignorePause false again.
        if (isAuthenticated == true) {
            if (!this.ignorePause) {
                this.isAuthenticated = false;
                this.ignorePause = true;
                // A focus loss with cancelOnLoseFocus set is reported as code 5 through the same
                // steps as a factor failure, unless capture already finished or the parent
                // activity cancelled it.
                if (getBooleanExtension("cancelOnLoseFocus", false) && !this.isAuthenticationComplete && !isCancelledByParentActivity()) {
                    //cancelled on pause by user
                    Log.d("fingerfragment", "Cancel on pause");
                    AuthResult result = new AuthResult(5);
                    onAuthenticationResult(result);
                    notifyVerificationAttemptFailed(true, 5);
                    captureFailed(5, getStatusMessage(5), getFragmentFinishDelay());
                    return;
                }
            }
            this.ignorePause = false;
        }
    }
    
    @Override
    protected void onAttempt(int number, boolean failed) {
        // Only failed attempts show the warning text.
        if (failed) {
            showMessage(R.string.fingerprint_verify_warning, false);
        }
    }
    
    protected void onAuthenticationError() {
    	// Same deletion as in onStop, reached from any non-zero result while initialRegistration
    	// is set.
    	if (initialRegistration) {
        	try {
				getAuthKeyStore().removeKey(KeyAliasHelper.getKeyAlias(getContext()));
			} catch (KeyStoreException kse) {
				Log.w("DAON", "Failed to remove " + KeyAliasHelper.getKeyAlias(getContext()) + " probably because it has been invalidated by the OS");
			} catch (Exception e) {
				Log.e("DAON", "Failed to remove " + KeyAliasHelper.getKeyAlias(getContext()) + ".", e);
			}
    	}
    }

    protected void onAuthenticationResult(AuthResult result) {
        // Code 0 shows the enroll-complete text; any other code first removes the new key, then
        // shows the mapped message, which is null when detached.
        if (result.getCode() == 0) {
            showMessage(R.string.fingerprint_enroll_complete, false);
        }
        else {
         	onAuthenticationError();	
            String error = getStatusMessage(result.getCode());
            showMessage(error, false);
        }
    }
    
    @Override
    public void onResume() {
        Log.d("fingerfragment", "onResume(). isAuthenticationComplete: " + this.isAuthenticationComplete + ", isAuthenticated: " + this.isAuthenticated + ", isManaged: " + this.isManaged() + ", isAuthVisible: " + authVisible + ", isFragmentUIActive: " + isFragmentUIActive());
        super.onResume();
        if (this.isAuthenticationComplete == false && this.isAuthenticated == false) {
            // Restarts only when capture is not complete or running, the fragment is managed, its
            // UI is active and it is visible; the flags are set after authenticate returns, and
            // ignorePause makes the next pause pass.
            if (isManaged() && isFragmentUIActive() && this.authVisible) {
                Log.d("fingerfragment", "call authenticate with no delay");
                authenticate();
                this.ignorePause = true;
                isAuthenticated = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("fingerfragment", "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    public boolean isEnableBackupAuthenticator() {
        return enableBackupAuthenticator;
    }
    
    public void setFragmentFinishDelay(Delay fragmentFinishDelay) {
        this.fragmentFinishDelay = fragmentFinishDelay;
    }

    public void setEnableBackupAuthenticator(boolean enableBackupAuthenticator) {
        this.enableBackupAuthenticator = enableBackupAuthenticator;
    }

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        Log.d("fingerfragment", "onCreateView()");
        View rootView = inflator.inflate(R.layout.daon_fingerprint, container, false);
        return rootView;
	}

	@Override
	public void onDestroy() {
        Log.d("fingerfragment", "onDestroy()");
        // Stops a factor that is still running before destruction, passing false where the other
        // cancel calls pass true.
        if (this.fp != null) { this.fp.cancel(false); }
		super.onDestroy();
	}
	
	/**
	 * Builds a new EC key store on each call; used both for the presence check and for key removal
	 * under the current alias.
	 */
	protected SecureKeyStore getAuthKeyStore() throws SecurityFactoryException {
        Bundle keyProperties = new Bundle();
        keyProperties.putString("key.property.algorithm", "EC");
        return SecureStorageFactory.getKeyStoreInstance(getContext(), keyProperties);
	}
	
    /**
     * Only the first call queries the store; later calls return the cached answer even if the key
     * has since changed, and exceptions propagate to authenticate's handlers.
     */
    protected boolean isFingerprintAuthKeyPresent() throws Exception {
    	if (this.authKeyPresent == null) {
    		this.authKeyPresent = getAuthKeyStore().hasKey(KeyAliasHelper.getKeyAlias(getContext()));
    	}
    	return this.authKeyPresent;
    }
}

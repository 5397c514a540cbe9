package com.qualevik.sdk.authenticator.controller;

import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.authenticator.GlobalAuthAttempts;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;
import com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.device.IXAFactor;
import com.qualevik.sdk.device.IXAFingerprintFactor;
import com.qualevik.sdk.device.util.DeviceInfo;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.Signature;
import java.security.UnrecoverableKeyException;

/**
 * Controller for Fingerprint capture
 */

public class FingerprintCaptureController extends BaseClientCaptureController implements ClientCaptureControllerProtocol {

	private final static String TAG = "DAON";
	
	private Signature signature;
	private boolean enableBackupAuthenticator;
	private boolean legacyMode;
	private boolean initialReg;
	private boolean useCryptoObject;
	private String fingerAuthKeyName;
	private IXAFactor fingerFactor;
	private int fingerAttempts;
	/**
	 * Tri-state cache: null means the key store has not been asked yet.
	 * isFingerprintAuthKeyPresent fills it once and later calls reuse it, so a key added or
	 * removed afterwards is not seen until this is reset to null.
	 */
	private Boolean fingerprintAuthKeyPresent = null;
	
	protected boolean isEnableBackupAuthenticator() {
		return enableBackupAuthenticator;
	}

	protected void setEnableBackupAuthenticator(boolean enableBackupAuthenticator) {
		this.enableBackupAuthenticator = enableBackupAuthenticator;
	}

	protected Boolean getFingerprintAuthKeyPresent() {
		return fingerprintAuthKeyPresent;
	}

	protected void setFingerprintAuthKeyPresent(Boolean fingerprintAuthKeyPresent) {
		this.fingerprintAuthKeyPresent = fingerprintAuthKeyPresent;
	}

	protected boolean isLegacyMode() {
		return legacyMode;
	}

	protected void setLegacyMode(boolean legacyMode) {
		this.legacyMode = legacyMode;
	}

	protected boolean isInitialReg() {
		return initialReg;
	}

	protected void setInitialReg(boolean initialReg) {
		this.initialReg = initialReg;
	}

	protected String getFingerAuthKeyName() {
		return fingerAuthKeyName;
	}

	protected void setFingerAuthKeyName(String fingerAuthKeyName) {
		this.fingerAuthKeyName = fingerAuthKeyName;
	}

	protected IXAFactor getFingerFactor() {
		return fingerFactor;
	}

	protected void setFingerFactor(IXAFactor fingerFactor) {
		this.fingerFactor = fingerFactor;
	}

	protected boolean isUseCryptoObject() {
		return useCryptoObject;
	}

	protected void setUseCryptoObject(boolean useCryptoObject) {
		this.useCryptoObject = useCryptoObject;
	}
	
	protected int getFingerAttempts() {
		return fingerAttempts;
	}

	protected void setFingerAttempts(int fingerAttempts) {
		this.fingerAttempts = fingerAttempts;
	}

	@Override
	public void startCapture() {
		
		super.startCapture();
		
		// checkLegacyMode has already reported the failure through captureFailed, so returning
		// here avoids a second outcome.
		if(!checkLegacyMode()) {
			return;
		}
		
		try {
			
			//Legacy mode: no key name passed in and no fingerprint auth key present
			if(this.isLegacyMode()) {
				createLegacyModeKey();
			} else {
				createNonLegacyModeKey();
			}
		} catch(IllegalStateException | InvalidAlgorithmParameterException e) {
			// Key creation failing with these exceptions is reported as code 1002 with the
			// device-lock-disabled message. Any other failure is logged and reported as code 2.
			captureFailed(1002, getContext().getString(R.string.error_device_lock_disabled));
		} catch (Exception e) {
			Log.e(TAG, "Finger authenticate exception: " + e.getMessage(), e);
			captureFailed(2, "");
		}
	}
	

	public Signature getSignature() {

		checkIfStarted();
		
		// Only refreshed when a crypto object is used. Otherwise the field keeps its last value,
		// which is null unless an earlier call set it.
		try {
			if(isUseCryptoObject()) {
				signature = getAuthKeyStore().getSignature(getFingerAuthKeyName());
			}
		} catch(Exception e) {
			// Wrapped as unchecked because the interface method declares no exceptions.
			throw new RuntimeException("Failed to generate signature on key with alias "+getFingerAuthKeyName()+".", e);
		}
		
		return signature;
	}

	@Override
	public void cancelCapture() {

		checkIfStarted();

		//Delete auth key if any
		deleteAuthKey();
		captureFailed(5, null);
	}
	
	@Override
	public void completeCapture() {
		
		checkIfStarted();

		// Silent registration skips signing. Otherwise a null from signChallenge means it has
		// already called captureFailed, so only the key is removed here.
		if(isSilentRegistration() || signChallenge() != null) {
			completeCaptureAndRegisterKeys(null);
		} else {
			deleteAuthKey();
		}
	}
	
	@Override
	public void completeCaptureWithError(AuthenticatorError error) {
		
		checkIfStarted();

		//Delete auth key if any
		deleteAuthKey();

		// fromError is true, so neither the local nor the global attempt counter is incremented.
		notifyVerificationAttemptFailed(true, error.getCode());		
		captureFailed(error.getCode(), error.getMessage());
	}
	

	@Override
	public int getCurrentAttempt() {
		if(isFingerSdkLocking()) {
			return super.getCurrentAttempt();
		} else {
			//Without SDK locking, return the number of failed fingerprint attempts plus one.
			return fingerAttempts + 1;
		}
	}

	public LockInfo notifyFingerVerificationAttemptFailed() {
		return notifyVerificationAttemptFailed(false, 0);
	}
	
	@Override
	protected String getCounterStorageId() {
		return "PREFS_DAON_FingerprintCounter";
	}

	/**
	 * Records a failed attempt at once, as onAttemptFailed does in the background, and returns the
	 * resulting lock information.
	 */
	protected LockInfo notifyFailedAttempt(Bundle details) {
		OnAttemptFailedTask task = new OnAttemptFailedTask(details, null);
		OnAttemptFailedListener.OnAttemptFailedResult result = task.doInBackground();
		task.onPostExecute(result);
		return result.getLockInfo();
	}

	protected boolean isFingerSdkLocking() {
		return getBooleanExtension("sdk.locking", false);
	}

	/**
	 * Only real fingerprint failures (fromError false) count as attempts. A LockInfo is returned
	 * only when SDK locking is on, no key name is set and this is not an error; every other case
	 * goes to the callback and returns null.
	 */
	protected LockInfo notifyVerificationAttemptFailed(boolean fromError, int errorCode) {

		if(!fromError) {
			fingerAttempts++;
		}
		boolean sdkLocking = isFingerSdkLocking();

		
		if(!fromError && !sdkLocking) {
			// The global counter advances only when the SDK is not doing the locking itself.
			GlobalAuthAttempts.getInstance().increment();
		}
		
		getResponseExtensions().putInt("info.attempts", fingerAttempts);

		Bundle details = new Bundle();
		if(fromError) {
			details.putInt("errorCode", errorCode);
		}
		details.putInt("attempt", fingerAttempts);
		details.putInt("globalAttempt",  GlobalAuthAttempts.getInstance().getValue());

		// The details bundle is built first so both paths report the same attempt numbers.
		if(getKey() == null && !fromError && sdkLocking) {
			return notifyFailedAttempt(details);			
		}
		
		if(getCallback() != null) {
			getCallback().onVerificationAttemptFailed(getAuthenticator(), details);
		}
		
		return null;
	}
	
	/**
	 * Remove the authentication key when this is the initial registration.
	 */
	protected void deleteAuthKey() {
		// Only a key created for this initial registration is removed; a key from an earlier
		// registration is left alone.
		if(this.isInitialReg()) {
			try {
				getAuthKeyStore().removeKey(FingerprintAuthenticator.getAuthKeyAlias(getContext()));
			} catch(KeyStoreException e) {
				Log.w(TAG, "Failed to remove "+FingerprintAuthenticator.getAuthKeyAlias(getContext())+" probably because it has been invalidated by the OS");
			} catch(Exception e) {
				Log.e(TAG, "Failed to remove "+FingerprintAuthenticator.getAuthKeyAlias(getContext())+".", e);
			}			
		}
	}
	
	/**
	 * Creates the finger factor in legacy mode, using the given key name or a default alias.
	 * @throws Exception Exception thrown if problem creating the key.
	 */
	protected void createLegacyModeKey() throws Exception {
		Log.d(TAG, "FLAM");
		
		// On failure the finger factor is left unset; the outcome is reported only through
		// captureFailed.
		if(!IXAFingerprintFactor.hasRegisteredFinger(getContext())) {
			captureFailed(1001, getContext().getString(R.string.error_no_prints));
			return;
		}
		
		// Flags are combined with OR, so the order of the checks below does not change the result,
		// only which checks apply.
		int factorProperties = 16;
		
		//If OS version is lower than Lollipop, add an extra factor flag.
		if(Build.VERSION.SDK_INT < 21) {
			factorProperties |= 1;
		}
		
		// With no key name, the fixed alias "daon.fingerprint" is used.
		setFingerAuthKeyName(getKey() == null ? "daon.fingerprint" : getKey());

		Bundle keyProperties = new Bundle();
		
		//Check if there is an attestation challenge and add it.
		String attestationChallenge = getExtension("key.attestation.challenge", null);
		if(attestationChallenge != null) {
			// Base64.decode throws IllegalArgumentException on malformed input, which startCapture
			// reports as code 2.
			keyProperties.putByteArray("key.property.attestation.challenge", Base64.decode(attestationChallenge, Base64.DEFAULT));
		}

		//Check if there is a keystore order and add it
		String keyStoreOrder = getExtension("keyStoreOrder", null);
		if(keyStoreOrder != null) {
			keyProperties.putString("keyStoreOrder", keyStoreOrder);
		}

		if (getBooleanExtension("platformApiOnly", false)) {
			factorProperties |= 0x20;
		}

		//Check Key Invalidation
		if(getBooleanExtension("enrollment.invalidate", false)) {
			factorProperties |= 0x40;
			factorProperties |= 8;
			setUseCryptoObject(true);
		}

		//Check if a backup authenticator is also chosen
		if(isEnableBackupAuthenticator()) {
			factorProperties |= 0x80;
		}

		// On API P devices, add a flag unless GlobalSettings forces fingerprint API usage.
		Boolean forceFingerprintAPIUsage = GlobalSettings.getInstance().isForceFingerprintAPIUsage();
		if (DeviceInfo.isAPIVersionP() && !forceFingerprintAPIUsage) {
			factorProperties |= 0x100;
		}

		factorProperties |= 4;

		setFingerFactor(new IXAFactor(getContext(), getFingerAuthKeyName(), null, factorProperties, keyProperties));
	}
	
	/**
	 * Creates the finger factor on the fingerprint authentication key alias.
	 * @throws Exception Exception thrown if problem creating the key.
	 */
	protected void createNonLegacyModeKey() throws Exception {
		
		Log.d(TAG, "noFLAM");
		
		if(!IXAFingerprintFactor.hasRegisteredFinger(getContext())) {
			captureFailed(1001, getContext().getString(R.string.error_no_prints));
			return;
		}
		
		// checkInitialReg returns false only after it has called captureFailed itself.
		if(!checkInitialReg()) {
			return;
		}

		int factorProperties = 24;
		
		// Non-legacy mode always signs through a crypto object.
		setUseCryptoObject(true);
		if(getKey() == null) {
			factorProperties |= 2;
		}
		
		//If OS version is lower than Lollipop, add an extra factor flag.
		if(Build.VERSION.SDK_INT < 21) {
			factorProperties |= 1;
		}

		//Check if only the platform API may be used
		if (getBooleanExtension("platformApiOnly", false)) {
			factorProperties |= 0x20;
		}

		//Check Key Invalidation
		if(getBooleanExtension("enrollment.invalidate", true)) {
			factorProperties |= 0x40;
		}

		//Check if a backup authenticator is also chosen
		if(enableBackupAuthenticator) {
			factorProperties |= 0x80;
		}

		// On API P devices, add a flag unless GlobalSettings forces fingerprint API usage.
		Boolean forceFingerprintAPIUsage = GlobalSettings.getInstance().isForceFingerprintAPIUsage();
		if (DeviceInfo.isAPIVersionP() && !forceFingerprintAPIUsage) {
			factorProperties |= 0x100;
		}

		factorProperties |= 4;

		try {
			setFingerAuthKeyName(FingerprintAuthenticator.getAuthKeyAlias(getContext()));
			setFingerFactor(new IXAFactor(getContext(), getFingerAuthKeyName(), null, factorProperties, null));	
		} catch (UnrecoverableKeyException e) {
			// An unrecoverable key gets a new alias and one more attempt. A second failure
			// propagates to startCapture and is reported as code 2.
			FingerprintAuthenticator.createAuthKeyAlias(getContext());
			setFingerAuthKeyName(FingerprintAuthenticator.getAuthKeyAlias(getContext()));
			setFingerFactor(new IXAFactor(getContext(), getFingerAuthKeyName(), null, factorProperties, null));
		}
	}
	
	/**
	 * Return true if there is a fingerprint authentication key. The result is cached.
	 * 
	 * @return True if there is a fingerprint authentication key.
	 * @throws Exception Exception is thrown when there is a problem determining whether the key exists or not.
	 */
	protected boolean isFingerprintAuthKeyPresent() throws Exception {
		// The key store is queried only on the first call.
		if(getFingerprintAuthKeyPresent() == null) {
			setFingerprintAuthKeyPresent(getAuthKeyStore().hasKey(FingerprintAuthenticator.getAuthKeyAlias(getContext())));
		}
		return getFingerprintAuthKeyPresent();
	}
	
	/**
	 * Getting the Secure keystore 
	 * @return Secure keystore.
	 * @throws SecurityFactoryException Exception thrown when there is a problem getting the Secure keystore.
	 */
	protected SecureKeyStore getAuthKeyStore() throws SecurityFactoryException {
		// A new key store instance is requested on every call, always with the EC algorithm
		// property.
		final Bundle properties = new Bundle();		
		properties.putString("key.property.algorithm", "EC");
		
		return SecureStorageFactory.getKeyStoreInstance(getContext(), properties);
	}
	
	/**
	 * Checking whether the Legacy Mode is being used.
	 * @return True if the mode could be determined.
	 */
	protected boolean checkLegacyMode() {
		try {
			// Legacy mode means no key name was passed and no fingerprint auth key exists. An
			// unrecoverable key is reported as code 1007 (keys invalidated).
			setLegacyMode(getKey() == null && !isFingerprintAuthKeyPresent());
		} catch (UnrecoverableKeyException e) {
			captureFailed(1007, getContext().getString(R.string.error_keys_invalidated));
			return false;
			
		} catch (Exception e) {
			captureFailed(2, "");
			return false;
		}
		return true;
	}

	/**
	 * Checking whether we are going to perform first time initialization of key to be used
	 * @return True if processing may continue.
	 */
	protected boolean checkInitialReg() {
		try {
			// Initial registration means a key name was passed but no auth key exists yet. If the
			// key is unrecoverable, this is only logged and initialReg keeps its previous value.
			setInitialReg(getKey() != null && !isFingerprintAuthKeyPresent());
		}catch (UnrecoverableKeyException e) {
			Log.w(TAG, "Canary key corrupted. Continue processing.");
		} catch (Exception e) {
			captureFailed(2, "");
			return false;
		}
		return true;
	}


	/**
	 * Signs a fixed challenge with the key.
	 * On API 23 and above the finger factor signs using the signature; otherwise the key store signs with the key alias.
	 * @return The signed challenge, or null on failure.
	 */
	protected byte[] signChallenge() {
		
		// A fixed challenge; only a successful signature matters, not its content.
		byte[] challenge = "challenge".getBytes();
		
		if(Build.VERSION.SDK_INT >= 23) {
			try {
				// Uses the signature last obtained through getSignature.
				return getFingerFactor().sign(signature, challenge);
			} catch (Exception e) {
				// Checked in this order. A message containing "user not authenticated" maps to
				// 1007, not 1008. Each branch calls captureFailed once and then null is returned.
				if(e instanceof KeyPermanentlyInvalidatedException) {
					captureFailed(1007, getContext().getString(R.string.error_keys_invalidated));
				} else if(e instanceof UserNotAuthenticatedException) {
					captureFailed(1008, getContext().getString(R.string.error_user_not_authenticated));
				} else {
					if(e.getMessage() != null && e.getMessage().contains("user not authenticated")) {
						captureFailed(1007, getContext().getString(R.string.error_keys_invalidated));
					} else {
						captureFailed(1006, getContext().getString(R.string.error_sign));
					}
				}
			}
		} else {
			try {
				return getAuthKeyStore().sign(fingerAuthKeyName, challenge);
			} catch(Exception e) {
				captureFailed(1006, getContext().getString(R.string.error_sign));
			}
		}
		
		return null;
	}

	public boolean isSilentRegistration() {
		// Either flag enables silent registration, but only when a key name is also set.
		return ((getBooleanExtension("silent.registration", false) || getBooleanExtension("silent", false)) && (getKey() != null));
	}

}

/*
 * Routes each registration or authentication request to one of three capture fragment classes,
 * chosen by a mode string in the options Bundle, and either starts the capture or returns the
 * fragment. Every entry point runs the same steps in order: check support, store the callback,
 * remove the stored "extensions" bundle, apply the sign-timeout extension, resolve the mode (which
 * also requires a "dek" byte array), then test "ados.lock". A lock reports code 7 through the
 * callback and skips the capture. The verify-and-reenrol fragment class is resolved once in
 * initialize, and the parent's lock, unlock and enrolment queries all throw
 * UnsupportedOperationException.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;

import com.qualevik.sdk.authenticator.AdosAuthenticator;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.common.R;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.exception.AdosModeNotProvidedException;
import com.qualevik.sdk.authenticator.exception.FragmentInitializationException;
import com.qualevik.sdk.authenticator.util.EventHandler;

public abstract class AbstractAdosAuthenticator extends AbstractAuthenticator implements AdosAuthenticator {

	/**
	 * Set in initialize from the factory, or from getDefaultVerifyAndReenrolFragment when the
	 * factory gives null. It stays null when both give null, and
	 * getVerifyAndReenrolAndCheckSupport then rejects that mode.
	 */
	private Class verifyAndReenrolFragment;
	
	@Override
	public Type getType () {
		return Type.ADOS;
	}

	@Override
	protected Class<?> getDefaultActivity () {
		return CaptureActivity.class;
	}

	@Override
	protected void initialize(Context context, CaptureFragmentFactory factory, Bundle options) {
		
		// Assigned before super.initialize, so the field already holds its value while the
		// parent's initialization runs.
		Class fragment = factory.getVerifyAndReenrolFragment(getFactor(), getType());
		verifyAndReenrolFragment = (fragment == null) ? getDefaultVerifyAndReenrolFragment() : fragment;
		
		super.initialize(context, factory, options);
	}

	@Override
	public void register(String id, Bundle options, AuthenticatorCallback callback) throws Exception {
		
		if (!isSupported()) {
			throw new Exception("Not supported");
		}
		
		setCallback(callback);
		
		// Removes the stored "extensions" bundle before this request's extensions are processed,
		// as every entry point here does.
		StorageUtils.removeBundle(getContext(), "extensions");
		
		processCommonExtensions(options);
		// Throws if neither mode key is set or no DEK is present, before any lock check or
		// capture.
		String mode = getAdosMode(options);

		// When locked, the callback has already received onFailed with code 7, so no capture
		// starts and the method just returns.
		if (!isAdosAuthenticatorLocked(options, callback)) {
			switch (mode) {
			case "enrol":
				startRegistration(getEnroll(), id, options, callback);
				break;
			case "verify":
				startRegistration(getAuthenticate(), id, options, callback);
				break;
			case "verifyAndReenrol":
				startRegistration(getVerifyAndReenrolAndCheckSupport(), id, options, callback);
				break;
			default:
				// Only the three exact, case-sensitive strings are accepted; any other mode is
				// rejected here.
				throw new Exception("Unrecognized ADoS mode: " + mode);
			}
		}
	}
	
	@Override
	public CaptureFragment getRegistrationFragment (String id, Bundle options, AuthenticatorCallback callback) throws Exception {
		// Every failure leaves as a FragmentInitializationException: mode and DEK errors carry
		// 2008, other errors carry 2007, and exceptions already of that type pass through
		// unchanged.
		try {
			if (!isSupported()) {
				throw new Exception("Not supported");
			}

			setCallback(callback);

			StorageUtils.removeBundle(getContext(), "extensions");

			processCommonExtensions(options);

			String mode;
			// Caught separately so that a missing mode or DEK reports 2008 instead of the outer
			// catch's 2007.
			try {
				mode = getAdosMode(options);
			} catch (Exception ex) {
				throw new FragmentInitializationException(2008, ex.getLocalizedMessage());
			}

			if (!isAdosAuthenticatorLocked(options, callback)) {
				switch (mode) {
				case "enrol":
					return getRegistrationFragment(getEnroll(), id, options, callback);
				case "verify":
					return getRegistrationFragment(getAuthenticate(), id, options, callback);
				case "verifyAndReenrol":
					return getRegistrationFragment(getVerifyAndReenrolAndCheckSupport(), id, options, callback);
				default:
					throw new Exception("Unrecognized ADoS mode: " + mode);
				}
			} else {
				// A locked authenticator yields null instead of a fragment, after the callback's
				// onFailed has already been called.
				return null;
			}
		} catch (FragmentInitializationException ex) {
			// Rethrown as is, so 2008 from getVerifyAndReenrolAndCheckSupport is not rewrapped as
			// 2007.
			throw ex;
		} catch (Exception ex) {
			throw new FragmentInitializationException(2007, ex.getLocalizedMessage());
		}
	}

	/**
	 * Same sequence as register, but dispatches to startAuthentication with the key list.
	 */
	@Override
	public void authenticate(KeyInfo[] keyList, Bundle options, AuthenticatorCallback callback) throws Exception {
		
		if (!isSupported()) {
			throw new Exception("Not supported");
		}
		
		setCallback(callback);
		
		StorageUtils.removeBundle(getContext(), "extensions");
		
		processCommonExtensions(options);
		String mode = getAdosMode(options);

		if (!isAdosAuthenticatorLocked(options, callback)) {
			switch (mode) {
			case "enrol":
				startAuthentication(getEnroll(), keyList, options, callback);
				break;
			case "verify":
				startAuthentication(getAuthenticate(), keyList, options, callback);
				break;
			case "verifyAndReenrol":
				startAuthentication(getVerifyAndReenrolAndCheckSupport(), keyList, options, callback);
				break;
			default:
				throw new Exception("Unrecognized ADoS mode: " + mode);
			}
		} 
	}

	@Override
	public CaptureFragment getAuthenticationFragment (KeyInfo[] keyList, Bundle options, AuthenticatorCallback callback) throws Exception {
		// Mirrors getRegistrationFragment, with the same 2008/2007 mapping, for authentication
		// with the given key list.
		try {
			if (!isSupported()) {
				throw new Exception("Not supported");
			}

			setCallback(callback);

			StorageUtils.removeBundle(getContext(), "extensions");

			processCommonExtensions(options);

			String mode;
			try {
				mode = getAdosMode(options);
			} catch (Exception ex) {
				throw new FragmentInitializationException(2008, ex.getLocalizedMessage());
			}

			if (!isAdosAuthenticatorLocked(options, callback)) {
				switch (mode) {
				case "enrol":
					return getAuthenticationFragment(getEnroll(), keyList, options, callback);
				case "verify":
					return getAuthenticationFragment(getAuthenticate(), keyList, options, callback);
				case "verifyAndReenrol":
					return getAuthenticationFragment(getVerifyAndReenrolAndCheckSupport(), keyList, options, callback);
				default:
					throw new Exception("Unrecognized ADoS mode: " + mode);
				}
			} else {
				return null;
			}
		} catch (FragmentInitializationException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new FragmentInitializationException(2007, ex.getLocalizedMessage());
		}
	}

	@Override
	protected void processCommonExtensions(Bundle options) throws Exception {
		// Only the sign-timeout extension is handled here; the parent's version is not called.
		processSignTimeoutExtension(options);
	}
	
	@Override
	public void onUserAuthenticationFailed(@Nullable Bundle data) throws Exception {
		
		// A null data bundle is replaced by an empty one so the handler id can always be added; a
		// non-null bundle is changed in place, so the caller's bundle gains "ExtHandleId".
		Bundle params = data == null ? new Bundle() : data;
		
		params.putString("ExtHandleId", getHandlerId());
		
		EventHandler.getInstance(getContext()).send("AdosUserAuthFailed", params);
	}
	
	/**
	 * Returns "ados.mode.hint" when present, otherwise "ados.mode"; for example, mode "verify"
	 * with hint "enrol" gives "enrol". Throws AdosModeNotProvidedException when both are absent,
	 * and a plain Exception when the "dek" byte array is missing even though a mode was found.
	 */
	protected String getAdosMode (Bundle options) throws Exception {

		String adosMode = options.getString("ados.mode", null);
		String captureMode = options.getString("ados.mode.hint", null);

		if (adosMode == null && captureMode == null)
			throw new AdosModeNotProvidedException("Neither of ADoS mode extension nor capture mode hint was provided");

		if (options.getByteArray("dek") == null)
			throw new Exception("ADoS DEK not provided");

		return captureMode != null ? captureMode : adosMode;
	}

	/**
	 * Returns false when "ados.lock" is absent. "PERMANENT" reports code 7 through
	 * callback.onFailed, and "TEMPORARY" does the same with the "ados.lock.wait" minutes in the
	 * message ("15" gives 15). Both return true, and any other lock value throws.
	 */
	protected boolean isAdosAuthenticatorLocked (Bundle options, AuthenticatorCallback callback) throws Exception {

		String value = options.getString("ados.lock", null);
		
		if (value == null) {
			return false;
		}
		
		switch (value) {
		case "PERMANENT":
			callback.onFailed(this, 7, getContext().getString(R.string.authenticator_locked));
			break;
		case "TEMPORARY":
			String time = options.getString("ados.lock.wait", null);
			if (time == null) {
				throw new Exception("ADoS temporary lock wait time not provided");
			}
			int minutes;
			try {
				// Parsed only to validate the value and format the message; a value such as "1.5"
				// or an empty string fails here.
				minutes = Integer.parseInt(time);
			} catch (Exception ex) {
				throw new Exception("Invalid ADoS temporary lock wait time: " + time);
			}
			callback.onFailed(this, 7, getContext().getString(R.string.authenticator_locked_temp, minutes));
			break;
		default:
			throw new Exception("Unrecognized ADoS lock: " + value);
		}
		
		return true;
	}

	/**
	 * Lock state for these authenticators comes from the request options, not from this object, so
	 * this and the following lock, re-enrol and enrolment queries all throw.
	 */
	@Override
	public boolean unlock (String reason) throws Exception {
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}

	@Override
	public boolean isLocked () {
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}

	@Override
	public long isLockedUntil() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}
	
	@Override
	public Lock getLockState() {
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}

	@Override
	public boolean reenroll(String reason) throws Exception {
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}

	@Override
	protected boolean isEnrolled() throws Exception {
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}

	// The containing application can override this default VerifyAndReenrollFragment
	protected Class getVerifyAndReenrolAndCheckSupport () throws Exception {
		// Throws 2008 when initialize resolved no verify-and-reenrol fragment class; the fragment
		// methods pass this through unchanged, and register and authenticate let it propagate.
		Class fragment = getVerifyAndReenrol();
		if (fragment == null) {
			throw new FragmentInitializationException(2008, "Authenticator does not support verify and reenrol.");
		}
		return fragment;
	}

	protected Class getVerifyAndReenrol() {
		return this.verifyAndReenrolFragment;
	}

	/**
	 * Subclasses return a fragment class here to serve "verifyAndReenrol" when the factory
	 * provides none; null leaves that mode unsupported.
	 */
	protected Class<?> getDefaultVerifyAndReenrolFragment () {
		return null;
	}
}

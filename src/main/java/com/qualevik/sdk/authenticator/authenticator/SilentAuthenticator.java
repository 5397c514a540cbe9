/*
 * Registers and authenticates without user capture unless the options request UI. Registration
 * creates an EC key pair under the given alias on a background thread, and authentication succeeds
 * for those requested keys the key store still holds. Each flow starts with startRegistration2 or
 * startAuthentication2, which store the alias, options and callback in fields and create a fresh
 * result bundle. complete then stamps that bundle, saves it as the "extensions" bundle and posts
 * the callback to the main thread. A second flow started before the first completes replaces the
 * callback and bundle that the first would use.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.SilentFragment;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.exception.FragmentInitializationException;
import com.qualevik.sdk.authenticator.util.BundleUtils;
import com.qualevik.sdk.authenticator.util.StopWatch;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;

import java.util.ArrayList;
import java.util.List;

public class SilentAuthenticator extends AbstractAuthenticator {

	public static final String NAME = "Daon Silent";
	public static final String ID = "c4d5cf90-d912-4c17-a80a-3a595ccea0ff";
	public static final String DESCRIPTION = "Daon Silent Authenticator";
	public static final String VERSION_NAME = "1.1.0.0";
	public static final int VERSION_CODE = 2;
	private String alias;
	/**
	 * Stays null until removeKeys finds a held key, and subclasses test it to learn whether
	 * startAuthentication2 succeeded.
	 */
	protected String[] authenticatedKeys;
	private AuthenticatorCallback callback;
	private Bundle options;
	private Bundle resultBundle;
	/**
	 * Started at the beginning of each flow and stopped in complete, which records the timing into
	 * the result bundle.
	 */
	private StopWatch stopWatch = new StopWatch("info.time");

	public SilentAuthenticator(Context context, CaptureFragmentFactory factory) {
		super(context, factory);
	}

	@Override
	protected Class<?> getDefaultRegistrationFragment() {
		return SilentFragment.class;
	}

	@Override
	protected Class<?> getDefaultAuthenticationFragment() {
		return SilentFragment.class;
	}

	@Override
	protected boolean isEnrolled() throws Exception {
		// Nothing is stored for this factor, so it always counts as enrolled.
		return true;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public Factor getFactor() {
		return Factor.SILENT;
	}

	@Override
	public Protection getProtection() {
		return Protection.SOFTWARE;
	}

	@Override
	public Bitmap getIcon() {
		return BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_authenticator_silent);
	}

	@Override
	protected String[] getEncryptedFilenames() {
		return new String[] {};
	}

	@Override
	public void cancel() {

		// Forwarded only in UI mode, because a silent flow has no capture screen to cancel.
		if (getReenrollExtension(options)) {
			super.cancel();
		}
	}

	@Override
	public void register(String alias, Bundle options,
			AuthenticatorCallback callback) throws Exception {

		// The UI flag sends registration to the base capture-fragment flow.
		if (getReenrollExtension(options)) {
			super.register(alias, options, callback);
		} else {
			startRegistration2(alias, options, callback);
			registerInBackground();
		}
	}

	// True when the capture UI is requested
	protected boolean getReenrollExtension(Bundle options) {
		// Subclasses override this to read another key, which then also changes the branching in
		// cancel, register and authenticate.
		return BundleUtils.getBoolean(options, "ui", false);
	}

	protected void startRegistration2(String alias, Bundle options, AuthenticatorCallback callback) {

		this.alias = alias;
		this.options = options;
		this.callback = callback;

		// A new bundle for each flow keeps entries from an earlier result out of this one.
		resultBundle = new Bundle();
		stopWatch.start();

		// Clear previously stored extensions
		StorageUtils.removeBundle(getContext(), "extensions");
	}

	protected void registerInBackground() {

		// Key generation runs off the caller's thread, and complete posts the callback back to the
		// main looper.
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					// The enroll count is updated before the key is made, and a throw from either
					// step reports error 2002 instead of success.
					StorageUtils.getDefaultStorage(getContext()).updateEnrollCount(getID());
					createKeyPair();
				} catch (Exception e) {
					Log.e("DAON", "Silent registration exception: " + e.getMessage(), e);
					complete(true, 2002, e.getLocalizedMessage());
					// Returning here keeps the success complete from also firing.
					return;
				}
				complete(true, 0, null);
			}
		}).start();
	}

	@Override
	public void authenticate(final KeyInfo[] keys, Bundle options, AuthenticatorCallback callback) throws Exception {

		if (getReenrollExtension(options)) {
			super.authenticate(keys, options, callback);
		} else {
			startAuthentication2(keys, options, callback);

			// When removeKeys fails, startAuthentication2 has already called complete with the
			// error, so success is reported only when keys exist.
			if (authenticatedKeys != null) {
				complete(false, 0, null);
			}
		}
	}

	protected void startAuthentication2(final KeyInfo[] keys, Bundle options, AuthenticatorCallback callback) {

		this.options = options;
		this.callback = callback;

		resultBundle = new Bundle();
		stopWatch.start();

		// Clear previously stored extensions
		StorageUtils.removeBundle(getContext(), "extensions");

		// Reset before each attempt, so a failure leaves it null even after an earlier success.
		authenticatedKeys = null;
		try {
			// For example, if three keys are requested and two are held, it returns those two
			// names in request order.
			authenticatedKeys = removeKeys(keys);
		} catch (FragmentInitializationException fie) {
			Log.e("DAON", "Silent authentication exception: " + fie.getMessage(), fie);
			// This exception carries its own code, such as 2005 from removeKeys when no key is
			// held, while any other throwable maps to 2001.
			complete(false, fie.getCode(), fie.getLocalizedMessage());
		} catch (Throwable th) {
			Log.e("DAON", "Silent authentication exception: " + th.getMessage(), th);
			complete(false, 2001, th.getLocalizedMessage());
		}
	}

	private void createKeyPair() throws Exception {

		// Key store properties
		Bundle keyPropertyBundle = new Bundle();
		// The algorithm is always EC, and keyStoreOrder is copied only when the options contain
		// it.
		keyPropertyBundle.putString("key.property.algorithm", "EC");

		String keyStoreTypes = BundleUtils.getString(options, "keyStoreOrder", null);
		if (keyStoreTypes != null) {
			keyPropertyBundle.putString("keyStoreOrder", keyStoreTypes);
		}

		SecureKeyStore keyStore = SecureStorageFactory.getKeyStoreInstance(getContext(), keyPropertyBundle);

		// Generate key pair
		Bundle properties = new Bundle();
		String key = BundleUtils.getString(options, "key.attestation.challenge", null);
		if (key != null) {
			// The challenge arrives Base64-encoded, and flag 0 is Base64.DEFAULT.
			properties.putByteArray("key.property.attestation.challenge", Base64.decode(key, 0));
		}
		keyStore.createKeyPair(alias, properties);

		// Get attestation data
		if (key != null) {
			// Attestation is requested only when a challenge was supplied; when the store returns
			// null, the literal "p" is written instead.
			String attestation = keyStore.getKeyAttestationData(alias);
			if (attestation != null) {
				resultBundle.putString("key.attestation", attestation);
			} else {
				resultBundle.putString("key.attestation", "p");
			}
		}

		//Add info about the secure storage details to the result bundle
		resultBundle.putString("keyStoreType", keyStore.getType());
		// Reports "None" when enrolment storage has no type.
		resultBundle.putString("dataStoreType", getDataStoreType());
	}

	private String[] removeKeys(KeyInfo[] keys) throws Exception {

		List<String> keyList = new ArrayList<>();

		// An empty array leads to error 2005, while a null array throws inside the try in
		// startAuthentication2 and is reported as 2001.
		for (KeyInfo key : keys) {
			SecureKeyStore keyStore = getKeyStore(key.getKeyStoreType());
			if (keyStore.hasKey(key.getKey())) {
				keyList.add(key.getKey());
			}
		}

		if (keyList.isEmpty()) {
			throw new FragmentInitializationException(2005, "No keys");
		} else {
			return keyList.toArray(new String[keyList.size()]);
		}
	}

	protected void complete(final boolean registration, final int error, final String message) {

		try {
			// Add generic metadata
			resultBundle.putString("token", String.valueOf(System.currentTimeMillis()));

			// Stop the stop watch and tag analytics bundle
			stopWatch.stop(resultBundle);

			// Add error to the result bundle
			if (error != 0) {
				// Error details are added only for a nonzero code, because zero means success.
				resultBundle.putInt("info.error.code", error);
				resultBundle.putString("info.error.message", message);
			}
			// Save the result bundle as the extensions
			StorageUtils.setBundle(getContext(), "extensions", resultBundle);

			// Notify calling app
			Handler uiHandler = new Handler(Looper.getMainLooper());
			// The callback is always delivered on the main thread, even when complete runs on the
			// registration thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyCallback(error, message, registration);
				}
			});

		} catch (Exception e) {
			// If building or saving the bundle fails, the callback is called directly on the
			// current thread with 2002 or 2001, whatever the original error was.
			int returnCode = registration ? 2002 : 2001;
			Log.e("DAON", "Unexpected " + (registration ? "registration" : "authentication") + " error: " + e.getMessage(), e);
			callback.onFailed(this, returnCode, e.getLocalizedMessage());
		}
	}

	private void notifyCallback(int error, String message, boolean registration) {
		if (error == 0) {
			if (registration) {
				// Registration success returns the alias, and authentication success returns only
				// the keys that were found to be held.
				callback.onRegisterComplete(this, alias);
			} else {
				callback.onAuthenticateComplete(this, authenticatedKeys);
			}
		} else {
			callback.onFailed(this, error, message);
		}
	}

	private String getDataStoreType() throws Exception {

		String dataStoreType = StorageUtils.getEnrolmentStorageType(getContext(), getID());
		if (dataStoreType == null) {
			return "None";
		}
		return dataStoreType;
	}

	protected Bundle getResultBundle() {
		// Returns the bundle of the current flow, which is null before the first flow starts.
		return resultBundle;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getVersionName() {
		return VERSION_NAME;
	}

	@Override
	public int getVersionCode() {
		return VERSION_CODE;
	}
}

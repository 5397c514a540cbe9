package com.qualevik.sdk.authenticator.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.GlobalAuthAttempts;
import com.qualevik.sdk.authenticator.VerificationAttemptParameters;
import com.qualevik.sdk.authenticator.common.R;
import com.qualevik.sdk.authenticator.data.StorageUtils;
import com.qualevik.sdk.authenticator.util.SharedPreference;
import com.qualevik.sdk.authenticator.util.StopWatch;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;

/**
 * Base controller: it reads its arguments and extensions from the initialize bundle, runs key
 * checks and creation on a background task, and reports results to the controller and capture
 * listeners.
 */
public abstract class BaseCaptureController implements CaptureControllerProtocol,
		VerificationAttemptParameters, AuthenticatorArguments, InitializableController {

	/**
	 * This value is not final and is read only in the constructor, so changing it affects only
	 * controllers created afterwards. Unset, it is 0.
	 */
	public static int DEFAULT_TERMINATION_DELAY_MILLIS;

	// Variables
	private Bundle responseExtensions;
	private int regAttempts;
	private Context context;
	private Bundle arguments;
	private CaptureControllerListener controllerListener;
	private int terminationDelay;
	private StopWatch stopWatch;
	private boolean captureFailed;
	private boolean started;
	private Authenticator authenticator;
	private Authenticator.AuthenticatorCallback callback;

	// Constructor
	public BaseCaptureController() {
		responseExtensions = new Bundle();
		terminationDelay = DEFAULT_TERMINATION_DELAY_MILLIS;
		stopWatch = new StopWatch("info.time");
		regAttempts = 0;
	}

	// Protected instance functions

	/**
	 * Creates the encrypted capture data
	 * 
	 * @throws Exception
	 */
	protected abstract void onCaptureComplete() throws Exception;

	/**
	 * Reset the attempts recorded to zero
	 */
	protected abstract void resetAttemptsOnSuccess();

	/**
	 * Check whether it is client captured complete or not
	 */
	protected abstract boolean isNotifyListenerOfClientCaptureComplete();

	/**
	 * Do any tasks or checks before completing capture
	 * 
	 * @param listener
	 *            the client's listener.
	 * @return true if the capture should be completed, else false.
	 */
	protected abstract boolean preCompleteCapture(CaptureCompleteListener listener);

	/**
	 * Capture is complete
	 */
	protected void captureComplete(CaptureCompleteListener listener) throws Exception {

		// Subclass work such as encryption runs first. If it throws, nothing below runs and the
		// caller reports the exception.
		onCaptureComplete();

		// The token is the current time in milliseconds as a string.
		getResponseExtensions().putString("token",
				String.valueOf(System.currentTimeMillis()));
		// The stopwatch result is written into the response extensions before they are persisted
		// under "extensions".
		stopWatch.stop(getResponseExtensions());
		StorageUtils.setBundle(getContext(), "extensions",
				getResponseExtensions());

		if (isNotifyListenerOfClientCaptureComplete()) {
			// classes that extend BaseCaptureController should override the
			// isNotifyListenerOfClientCaptureComplete function
			// so that a call to notifyListenerOfTerminateSuccess is made after
			// their onCaptureComplete function's
			// execution.
			notifyListenerOfTerminateSuccess(listener);
		}

		// Registration reports the single extra.key; authentication reports the extra.keys list.
		// Either may be null.
		if (isRegistration()) {

			notifyRegisterComplete(getKey());
		} else {

			notifyAuthenticateComplete(getKeyList());
		}
	}

	/**
	 * Capture failed
	 * 
	 * @param code
	 * @param message
	 */
	protected void captureFailed(int code, String message) {

		captureFailed(code, message, null);
	}

	/**
	 * Notifies the client's listener of the {@link AuthenticatorError} if one
	 * is set, then calls
	 * {@link BaseCaptureController#captureFailed(int, String, Boolean)}.
	 * 
	 * @param error
	 *            the error.
	 * @param listener
	 *            the client's listener.
	 * @param destroyInstance
	 *            whether or not the controller should be destroyed.
	 */
	protected void throwCaptureCompleteClientError(AuthenticatorError error,
                                                   CaptureCompleteListener listener, boolean destroyInstance) {

		notifyListenerOfClientError(error, listener);

		captureFailed(error.getCode(), error.getMessage(), destroyInstance);
	}

	/**
	 * Checks whether this BaseCaptureController has been started. If not,
	 * this method throws an {@link IllegalStateException}.
	 */
	protected void checkIfStarted() {

		// Every public capture entry point calls this, so startCapture must precede them.
		if (!started) {
			throw new IllegalStateException("The controller is not started.");
		}
	}

	protected void completeCaptureAndRegisterKeys(final CaptureCompleteListener listener) {

		try {
			CompleteCaptureTask completeCaptureTask = new CompleteCaptureTask(listener);
			// AsyncTask runs doInBackground off the main thread and onPostExecute on the main
			// thread. Calling execute twice on the same task throws, and that exception is caught
			// below.
			completeCaptureTask.execute(new Void[0]);

		} catch (final Exception e) {

			throwCaptureCompleteException(e, getContext().getString(R.string.data_capture_failed), listener);
		}
	}

	/**
	 * Notifies the listener that the controller has been destroyed.
	 */
	protected void notifyDestroyed() {

		if (controllerListener != null) {
			controllerListener.onDestroyed(this);
		}
	}

	/**
	 * Notifies the listener that a verification attempt failed.
	 *
	 * @param errorBundle
	 *            extension bundle
	 */
	protected void notifyVerificationAttemptFailed(final Bundle errorBundle) {

		if (controllerListener != null) {

			Log.d("DAON", "ctrlr verification attempt failed");

			controllerListener.onVerificationAttemptFailed(this, errorBundle);
		}
	}

	// Protected instance functions
	protected void captureFailed(int code, String message, Boolean destroyInstance) {

		// Prevent capture being failed multiple times for the same capture
		// operation.
		if (captureFailed == false) {

			Log.d("DAON", "ctrlr captureFailed");

			// Flag this capture controller as failed.
			captureFailed = true;

			getResponseExtensions().putInt("info.error.code", code);
			getResponseExtensions().putString("info.error.message", message);

			// Capture stopwatch data.
			if (getResponseExtensions() != null) {

				stopWatch.stop(getResponseExtensions());

				StorageUtils.setBundle(getContext(), "extensions", getResponseExtensions());
			}

			// A null destroyInstance falls back to destroyOnFailed().
			if (destroyInstance == null) {

				notifyFailed(code, message);
			} else {

				notifyFailed(code, message, destroyInstance.booleanValue());
			}
		}
	}

	/**
	 * Notifies the client that the authentication was successful.
	 * 
	 * @param keyHandles
	 *            an array with the handles of the keys that were registered.
	 * @param destroyInstance
	 *            if the controller instance should be destroyed.
	 */
	protected void notifyAuthenticateComplete(String[] keyHandles, boolean destroyInstance) {

		if (controllerListener != null) {
			controllerListener.onAuthenticateComplete(this, keyHandles, destroyInstance);
		}
	}

	/**
	 * Notifies the client of an error, specifying the error code and message.
	 * 
	 * @param errorCode
	 *            a code defining the error.
	 * @param errorMessage
	 *            a message describing the error (text may also be localised).
	 * @param destroyInstance
	 *            if the controller should be destroyed or not.
	 */
	protected void notifyFailed(int errorCode, String errorMessage, boolean destroyInstance) {

		if (controllerListener != null) {

			Log.d("DAON", "ctrlr notify failed");

			controllerListener.onFailed(this, errorCode, errorMessage, destroyInstance);
		}
	}

	/**
	 * Notifies the client that the registration was successful.
	 * 
	 * @param keyHandle
	 *            the handle of the key that was registered.
	 * @param destroyInstance
	 *            if the controller instance should be destroyed.
	 */
	protected void notifyRegisterComplete(String keyHandle, boolean destroyInstance) {

		if (controllerListener != null) {

			Log.d("DAON", "ctrlr notify register complete");

			controllerListener.onRegisterComplete(this, keyHandle, destroyInstance);
		}
	}

	/**
	 * Notifies the client that the termination of an authentication request
	 * is complete.
	 * 
	 * @param destroyInstance
	 *            if the controller instance should be destroyed.
	 */
	protected void notifyTerminateComplete(boolean destroyInstance) {

		if (controllerListener != null) {
			controllerListener.onTerminateComplete(this, destroyInstance);
		}
	}

	protected boolean destroyOnRegisterComplete() {

		return true;
	}

	protected boolean destroyOnAuthenticateComplete() {

		return true;
	}

	protected boolean destroyOnFailed() {

		return true;
	}

	protected boolean destroyOnTerminateComplete() {

		return true;
	}

	/**
	 * Clears the capture bundle.
	 */
	protected void clearCaptureData() {

		// Only these four capture keys are removed; other persisted extensions stay.
		String[] captureKeys = { "capture.schemeId", "capture.iv", "capture.data", "capture.cdek" };

		StorageUtils.clearKeysFromBundle(getContext(), "extensions", captureKeys);
	}

	/**
	 * Returns the Bundle containing the arguments set through a call to
	 * {@link BaseCaptureController#initialize(Context, Bundle)}.
	 * 
	 * @return the {@link Bundle} containing any arguments that have been set.
	 */
	protected Bundle getArguments() {
		return arguments;
	}

	/**
	 * Returns the {@link Context} set through a call to
	 * {@link BaseCaptureController#initialize(Context, Bundle)}.
	 * 
	 * @return the Context instance (direct access through a field).
	 */
	protected Context getContext() {

		return context;
	}

	/**
	 * Returns the {@link CaptureControllerListener} set through a call to
	 * {@link BaseCaptureController#setListener(CaptureControllerListener)}.
	 *
	 * @return the {@link CaptureControllerListener} (direct access through a
	 *         field).
	 */
	protected CaptureControllerListener getControllerListener() {
		return controllerListener;
	}

	/**
	 * Returns an identifier for the shared preference entry that keeps track
	 * of the number of registration attempts. If an empty string is returned
	 * (default), {@link #getCurrentRegAttempt()} always returns zero.
	 * 
	 * @return an identifier for the shared preference entry. The default
	 *         implementation returns an empty string.
	 */
	protected String getRegCounterStorageId() {
		return "";
	}

	/**
	 * Gets the Bundle containing the extension responses.
	 *
	 * @return the {@link Bundle} containing the responses for any extension
	 *         processed.
	 */
	public Bundle getResponseExtensions() {
		return responseExtensions;
	}

	/**
	 * Gets the controller's stopwatch to keep track of capture duration.
	 *
	 * @return the {@link StopWatch}.
	 */
	protected StopWatch getStopWatch() {
		return stopWatch;
	}

	/**
	 * Gets the capture termination delay.
	 *
	 * @return the termination delay.
	 */
	@Override
	public int getTerminationDelay() {
		return terminationDelay;
	}

	protected boolean isCaptureFailed() {
		return captureFailed;
	}

	/**
	 * Returns whether the controller has been started through
	 * {@link #startCapture()}.
	 */
	protected boolean isStarted() {
		return started;
	}

	protected void setCaptureFailed(boolean captureFailed) {
		this.captureFailed = captureFailed;
	}

	// CaptureArguments implementation

	/**
	 * Completes the capture, creating the key pair when required, and
	 * notifies the listener of the result.
	 **/
	public void completeCapture(CaptureCompleteListener listener) {
		checkIfStarted();
		completeCaptureAndRegisterKeys(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelCapture() {
		checkIfStarted();
		captureFailed(5, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelCapture(boolean destroyInstance) {
		checkIfStarted();
		captureFailed(5, null, destroyInstance);
	}

	/**
	 * Terminates the capture with an error.
	 * 
	 * @param error
	 *            the error that led to the completion of the capture.
	 */
	public void completeCaptureWithError(AuthenticatorError error) {
		checkIfStarted();
		captureFailed(error.getCode(), error.getMessage());
	}

	/**
	 * Terminates the capture with an error.
	 * 
	 * @param error
	 *            the error that led to the completion of the capture.
	 * @param destroyInstance
	 *            if the controller instance should be destroyed.
	 */
	public void completeCaptureWithError(AuthenticatorError error, boolean destroyInstance) {
		checkIfStarted();
		captureFailed(error.getCode(), error.getMessage(), destroyInstance);
	}

	/**
	 * Notifies the listener that the controller has been destroyed.
	 */
	public void destroy() {
		notifyDestroyed();
	}

	/**
	 * Retrieves the authentication/verification mode Enrol or Verify from the
	 * controller's arguments.
	 *
	 * @return the authentication/verification mode, or null if none or an
	 *         unknown one was set.
	 */
	public ControllerConfiguration.AuthenticationMode getAuthenticationMode() {

		ControllerConfiguration.AuthenticationMode authenticationMode = null;

		Bundle arguments = getArguments();

		if (arguments != null) {

			String mode = arguments.getString("extra.authentication.mode");

			if (mode != null) {

				try {

					// An unknown mode name is swallowed and yields null instead of an exception.
					authenticationMode = ControllerConfiguration.AuthenticationMode.valueOf(mode);
				} catch (IllegalArgumentException iae) {
				}
			}
		}

		return authenticationMode;
	}

	/**
	 * Retrieves the authenticator id set for the controller.
	 *
	 * @return the authenticator id set for the controller.
	 */
	public String getAuthenticatorId() {
		String id = null;

		Bundle arguments = getArguments();

		if (arguments != null) {
			id = arguments.getString("extra.id");
		}

		return id;
	}

	/**
	 * Retrieves the boolean value of an extension.
	 *
	 * @param extensionKey
	 *            extension key.
	 * @param defaultValue
	 *            the default value to return if the key is missing.
	 * @return the boolean value of the specified extension key, or defaultValue
	 *         if the key is missing.
	 */
	public boolean getBooleanExtension(String extensionKey, boolean defaultValue) {

		boolean extensionValue = defaultValue;

		Bundle bundle = getExtensions();

		if (bundle != null) {

			// Extensions are stored as strings. A value of another type reads as null here and
			// yields the default.
			String extensionValueString = bundle.getString(extensionKey);

			if (extensionValueString != null) {
				// Any text other than "true" (ignoring case) yields false rather than the default.
				extensionValue = Boolean.valueOf(extensionValueString);
			}
		}

		return extensionValue;
	}

	@Override
	public int getCurrentRegAttempt() {

		int attempts = 0;

		if (!getRegCounterStorageId().equals("")) {
			// The value is the stored count plus one, which is the number of the coming attempt.
			// For example, a stored 2 gives 3.
			attempts = SharedPreference.getInt(getContext(), getRegCounterStorageId()) + 1;
		}

		return attempts;
	}

	protected String getDataStorageType() throws Exception {
		String dataStorageType = StorageUtils.getEnrolmentStorageType(getContext(), getAuthenticatorId());
		if (dataStorageType == null) {
			// Default to none when no enrolment storage type is recorded
			dataStorageType = "None";
		}
		return dataStorageType;
	}

	/**
	 * Retrieves the double value of an extension.
	 *
	 * @param extensionKey
	 *            extension key.
	 * @param defaultValue
	 *            the default value to return if the key is missing.
	 * @return the double value of the specified extension key, or defaultValue
	 *         if the key is missing.
	 */
	public double getDoubleExtension(String extensionKey, double defaultValue) {

		double extensionValue = defaultValue;

		Bundle bundle = getExtensions();

		if (bundle != null) {

			String extensionValueString = bundle.getString(extensionKey);

			if (extensionValueString != null) {
				// Unparseable text throws NumberFormatException; the default covers only a missing
				// key.
				extensionValue = Double.valueOf(extensionValueString);
			}
		}

		return extensionValue;
	}

	/**
	 * Retrieves the String value of an extension.
	 *
	 * @param extensionKey
	 *            extension key.
	 * @param defaultValue
	 *            the default value to return if the key is missing.
	 * @return the String value of the specified extension key, or defaultValue
	 *         if the key is missing.
	 */
	public String getExtension(String extensionKey, String defaultValue) {

		String extensionValue = defaultValue;

		Bundle extensions = getExtensions();

		if (extensions != null) {
			extensionValue = extensions.getString(extensionKey, defaultValue);
		}

		return extensionValue;
	}

	/**
	 * Returns the Bundle containing the extension values provided by the client
	 * to be processed by plugin controllers.
	 *
	 * @return the Bundle containing the client provided extension values, or
	 *         null if none were provided.
	 */
	public Bundle getExtensions() {

		Bundle extensions = null;

		Bundle arguments = getArguments();

		if (arguments != null) {
			extensions = arguments.getBundle("extra.extensions");
		}

		return extensions;
	}

	/**
	 * Retrieves the controller's assigned factor.
	 *
	 * @return the controller's assigned factor.
	 */
	public Authenticator.Factor getFactor() {

		Authenticator.Factor factor = null;

		Bundle arguments = getArguments();

		if (arguments != null) {

			String factorString = arguments.getString("extra.factor");

			if (factorString != null) {
				try {
					factor = Authenticator.Factor.valueOf(factorString);
				} catch (final IllegalArgumentException iae) {
				}
			}
		}

		return factor;
	}

	/**
	 * Retrieves the float value of an extension.
	 *
	 * @param extensionKey
	 *            extension key.
	 * @param defaultValue
	 *            the default value to return if the key is missing.
	 * @return the float value of the specified extension key, or defaultValue
	 *         if the key is missing.
	 */
	public float getFloatExtension(String extensionKey, float defaultValue) {

		float extensionValue = defaultValue;

		Bundle bundle = getExtensions();

		if (bundle != null) {

			String extensionValueString = bundle.getString(extensionKey);

			if (extensionValueString != null) {
				// Unparseable text throws NumberFormatException; the default covers only a missing
				// key.
				extensionValue = Float.valueOf(extensionValueString);
			}
		}

		return extensionValue;
	}

	/**
	 * Retrieves the authentication instance identifier.
	 *
	 * @return the authentication instance identifier.
	 */
	public String getInstanceId() {

		String instanceId = null;

		Bundle arguments = getArguments();

		if (arguments != null) {

			instanceId = arguments.getString("extra.handler.id");
		}

		return instanceId;
	}

	/**
	 * Retrieves the integer value of an extension.
	 *
	 * @param extensionKey
	 *            extension key.
	 * @param defaultValue
	 *            the default value to return if the key is missing.
	 * @return the integer value of the specified extension key, or defaultValue
	 *         if the key is missing.
	 */
	public int getIntegerExtension(String extensionKey, int defaultValue) {

		int extensionValue = defaultValue;

		Bundle bundle = getExtensions();

		if (bundle != null) {

			String extensionValueString = bundle.getString(extensionKey);

			if (extensionValueString != null) {
				// Unparseable text throws NumberFormatException; the default covers only a missing
				// key. For example, "3" gives 3.
				extensionValue = Integer.valueOf(extensionValueString);
			}
		}

		return extensionValue;
	}

	/**
	 * Returns the key from the controller's arguments.
	 *
	 * @return the key, or null if none was set.
	 */
	protected String getKey() {

		String key = null;

		Bundle arguments = getArguments();

		if (arguments != null) {
			key = arguments.getString("extra.key");
		}

		return key;
	}

	/**
	 * Retrieves the key list from the controller's arguments.
	 *
	 * @return the key list, or null if no key list was set.
	 */
	protected String[] getKeyList() {

		String[] keyList = null;

		Bundle arguments = getArguments();

		if (arguments != null) {
			keyList = arguments.getStringArray("extra.keys");
		}

		return keyList;
	}

	protected int getRegAttempts() {

		String storageId = getRegCounterStorageId();
		// This increments and persists the count. For example, a stored 2 becomes 3, and 3 is
		// returned.
		int attempts = SharedPreference.getInt(getContext(), storageId) + 1;

		SharedPreference.putInt(getContext(), storageId, attempts);

		return attempts;
	}

	/**
	 * Retrieves the controller's assigned type.
	 *
	 * @return the controller's assigned type.
	 */
	public Authenticator.Type getType() {

		Authenticator.Type type = null;

		Bundle arguments = getArguments();

		if (arguments != null) {

			String typeString = arguments.getString("extra.type");

			if (typeString != null) {

				try {
					type = Authenticator.Type.valueOf(typeString);
				} catch (final IllegalArgumentException iae) {
				}
			}
		}

		return type;
	}

	/**
	 * Initialises instance with application context and a bundle of arguments
	 * for use in Capture.
	 *
	 * @param context
	 *            application's {@link Context}.
	 * @param bundle
	 *            bundle containing capture's arguments.
	 */
	public void initialize(Context context, final Bundle bundle) {

		this.context = context;
		this.arguments = bundle;
	}

	/**
	 * Initialises the controller for the authenticator that created it. Verification attempts are
	 * also reported to the callback.
	 */
	public void initialize(Context context, Authenticator authenticator, final Bundle bundle, Authenticator.AuthenticatorCallback callback) {

		this.authenticator = authenticator;
		this.callback = callback;
		initialize(context, bundle);
	}

	protected Authenticator getAuthenticator() {
		return authenticator;
	}

	protected Authenticator.AuthenticatorCallback getCallback() {
		return callback;
	}

	/**
	 * Checks whether the authentication mode is enrol.
	 *
	 * @return true if the authentication mode is enrol, else false.
	 */
	public boolean isEnrol() {

		// This tests the extra.authentication.mode argument. isRegistration reads the separate
		// extra.registration flag, so the two can disagree.
		return getAuthenticationMode() == ControllerConfiguration.AuthenticationMode.ENROL;
	}

	/**
	 * Determines if a specific extension key is present in the list of client
	 * provided extensions.
	 *
	 * @param extensionKey
	 *            the extension key.
	 * @return true if the key is present in the client's provided extensions,
	 *         else false.
	 */
	public boolean isExtensionPresent(String extensionKey) {

		boolean contains = false;

		Bundle bundle = getExtensions();

		if (bundle != null) {
			// A key holding a non-string value counts as absent.
			contains = bundle.getString(extensionKey) != null;
		}

		return contains;
	}

	/**
	 * Checks whether the authentication mode is for registration or
	 * verification.
	 *
	 * @return true if the authentication mode is registration, or false if
	 *         verification.
	 */
	public boolean isRegistration() {

		Bundle arguments = getArguments();

		return arguments != null && arguments.getBoolean("extra.registration", false);
	}

	/**
	 * Notifies the listener if supplied that the controller has failed.
	 * Subclasses may override this function as required.
	 * 
	 * @param errorCode
	 *            a code defining the error.
	 * @param errorMessage
	 *            a message describing the error (text may also be localised).
	 */
	protected void notifyFailed(final int errorCode, final String errorMessage) {

		notifyFailed(errorCode, errorMessage, destroyOnFailed());
	}

	/**
	 * Notifies the client that the registration was successful.
	 * 
	 * @param keyHandle
	 *            the handle of the key that was registered.
	 */
	protected void notifyRegisterComplete(String keyHandle) {

		notifyRegisterComplete(keyHandle, destroyOnRegisterComplete());
	}

	/**
	 * Notifies the client's listener that the authentication was successful.
	 * 
	 * @param keyHandles
	 *            an array with the handles of the keys that completed
	 *            authentication.
	 */
	protected void notifyAuthenticateComplete(String[] keyHandles) {

		notifyAuthenticateComplete(keyHandles, destroyOnAuthenticateComplete());
	}

	/**
	 * Notifies the client that the termination is complete.
	 */
	protected void notifyTerminateComplete() {

		notifyTerminateComplete(destroyOnTerminateComplete());
	}

	/**
	 * Increases the stored registration attempt count and adds it to the
	 * response extensions.
	 */
	public void notifyFailedRegistrationAttempt() {

		regAttempts = getRegAttempts();

		getResponseExtensions().putInt("info.attempts", regAttempts);
	}

	/**
	 * Adds a key-value pair to the response extensions bundle.
	 *
	 * @param key
	 *            The key.
	 * @param data
	 *            The data.
	 */
	public void putResponseExtension(String key, String data) {
		getResponseExtensions().putString(key, data);
	}

	/**
	 * Resets the number of registration attempts made.
	 */
	public void resetRegistrationAttempts() {

		String storageId = getRegCounterStorageId();

		// The count restarts at 0, so the next getCurrentRegAttempt returns 1.
		SharedPreference.putInt(getContext(), storageId, 0);
	}

	/**
	 * Sets the listener to receive notifications from the controller.
	 *
	 * @param controllerListener
	 *            the {@link CaptureControllerListener} (direct assignment to
	 *            the field).
	 */
	public void setListener(final CaptureControllerListener controllerListener) {
		this.controllerListener = controllerListener;
	}

	/**
	 * Sets capture termination delay.
	 *
	 * @param terminationDelay
	 *            the termination delay.
	 */
	public void setTerminationDelay(int terminationDelay) {
		this.terminationDelay = terminationDelay;
	}

	/**
	 * Starts the controller, resetting controller knowledge about failing and
	 * starting the stopwatch.
	 */
	public void startCapture() {

		// Starting clears any earlier failure, so captureFailed can report again for the new
		// capture.
		this.started = true;
		this.captureFailed = false;
		stopWatch.start();
	}

	/**
	 * Notifies the client's listener of the {@link AuthenticatorError}, if one
	 * is set, then calls {@link BaseCaptureController#captureFailed(int, String)}.
	 *
	 * @param error
	 *            the error.
	 * @param listener
	 *            the client's listener.
	 */
	protected void throwCaptureCompleteClientError(AuthenticatorError error, CaptureCompleteListener listener) {

		notifyListenerOfClientError(error, listener);

		captureFailed(error.getCode(), error.getMessage());
	}

	/**
	 * Notifies the client of this error if a Listener is available, and then
	 * calls {@link BaseCaptureController#captureFailed(int, String)} with a
	 * processing failed error code and the exception's message.
	 *
	 * @param e
	 *            the thrown Exception.
	 * @param errorMessage
	 *            a message describing the error (text may also be localised).
	 * @param listener
	 *            listener to receive the exception notication.
	 */
	protected void throwCaptureCompleteException(Exception e, String errorMessage,
                                                 CaptureCompleteListener listener) {
		Log.e("DAON", errorMessage, e);

		// Exceptions map to 2002 in enrol mode and 2001 otherwise.
		int errorCode = isEnrol() ? 2002
				: 2001;

		// This may be null when the exception carries no message.
		String exceptionMesage = e.getLocalizedMessage();

		// Check if listener is available
		if (listener != null) {
			AuthenticatorError authenticatorError = new AuthenticatorError(errorCode, exceptionMesage);
			// The capture listener gets the ClientError result before captureFailed notifies the
			// controller listener.
			CaptureCompleteResult captureCompleteResult = new CaptureCompleteResult("ClientError", authenticatorError, e);

			listener.onCaptureComplete(captureCompleteResult);
		}

		captureFailed(errorCode, exceptionMesage);
	}

	/**
	 * Notifies the listener that the termination was successful.
	 * 
	 * @param listener
	 *            interface that will receive the capture complete response
	 *            notification.
	 */
	protected void notifyListenerOfTerminateSuccess(CaptureCompleteListener listener) {
		Log.d("dsmg", "notifyListenerOfTerminateSuccess");

		// Check if listener is available.
		if (listener != null) {

			CaptureCompleteResult captureCompleteResult = new CaptureCompleteResult("TerminateSuccess");

			listener.onCaptureComplete(captureCompleteResult);
		}
	}

	/**
	 * Notifies the client's listener of the {@link AuthenticatorError}, if one
	 * is set.
	 * 
	 * @param error
	 *            the error.
	 * @param listener
	 *            the client's listener.
	 */
	protected void notifyListenerOfClientError(AuthenticatorError error, CaptureCompleteListener listener) {

		// Check if listener is available.
		if (listener != null) {

			CaptureCompleteResult captureCompleteResult = new CaptureCompleteResult("ClientError", error);

			listener.onCaptureComplete(captureCompleteResult);
		}
	}

	protected class CompleteCaptureTask extends AsyncTask<Void, Void, CompleteCaptureResult> {

		private final CaptureCompleteListener listener;

		public CompleteCaptureTask(CaptureCompleteListener listener) {

			this.listener = listener;
		}

		@Override
		protected CompleteCaptureResult doInBackground(Void... voids) {

			try {
				// When this returns false, onPostExecute does nothing: there is no completion and
				// no failure report.
				boolean performCaptureComplete = preCompleteCapture(listener);

				if (performCaptureComplete) {

					Bundle securedStorageBundle = new Bundle();
					securedStorageBundle.putString("key.property.algorithm", "EC");

					String keyStoreOrder = getExtension("keyStoreOrder", null);
					if (keyStoreOrder != null) {
						securedStorageBundle.putString("keyStoreOrder", keyStoreOrder);
					}

					// The key store is built for EC keys. keyStoreOrder is passed on only when the
					// client supplied it.
					final SecureKeyStore keyStore = SecureStorageFactory.getKeyStoreInstance(getContext(), securedStorageBundle);

					// With no key to register, or a key that already exists, this is treated as a
					// successful attempt: counters reset and no key is created.
					if (getKey() == null || keyStore.hasKey(getKey())) {

						// SILENT-factor captures leave the global attempt counter untouched.
						if (getFactor() != Authenticator.Factor.SILENT) {
							GlobalAuthAttempts.getInstance().reset();
						}

						resetAttemptsOnSuccess();
					} else {

						Bundle keyBundle = new Bundle();
						String challenge = getExtension("key.attestation.challenge", null);

						if (challenge != null) {

							// Invalid Base64 throws IllegalArgumentException, which is caught
							// below and reported as a capture failure.
							byte[] challengeBytes = Base64.decode(challenge, Base64.DEFAULT);

							keyBundle.putByteArray("key.property.attestation.challenge", challengeBytes);
						}

						keyStore.createKeyPair(getKey(), keyBundle);

						// Attestation data is requested only when a challenge was supplied.
						if (challenge != null) {

							String attestationData = keyStore.getKeyAttestationData(getKey());

							if (attestationData != null) {

								getResponseExtensions().putString("key.attestation", attestationData);
							} else {

								// When the store returns no attestation data, the literal "p" is
								// stored under key.attestation.
								getResponseExtensions().putString("key.attestation", "p");
							}
						}

						getResponseExtensions().putString("keyStoreType", keyStore.getType());
						// With no recorded enrolment storage type, "None" is stored.
						getResponseExtensions().putString("dataStoreType", getDataStorageType());

						return new CompleteCaptureResult(null, true);
					}
				} else {

					return new CompleteCaptureResult(null, false);
				}

			} catch (final Exception exception) {

				return new CompleteCaptureResult(exception, false);
			}

			return new CompleteCaptureResult(null, true);
		}

		@Override
		protected void onPostExecute(CompleteCaptureResult result) {

			// Exceptions from the background step are reported on the main thread, never thrown
			// from doInBackground.
			if (result.getException() != null) {

				throwCaptureCompleteException(result.getException(),
						getContext().getString(R.string.data_capture_failed), listener);
			} else if (result.isPerformCaptureComplete()) {

				try {
					// captureComplete runs on the main thread, so its listener callbacks do too.
					captureComplete(listener);
				} catch (Exception e) {

					throwCaptureCompleteException(e,
							getContext().getString(R.string.data_capture_failed), listener);
				}
			}
		}

	}

	protected class CompleteCaptureResult {

		private final Exception exception;
		private final boolean performCaptureComplete;

		CompleteCaptureResult(Exception exception, boolean performCaptureComplete) {

			this.exception = exception;
			this.performCaptureComplete = performCaptureComplete;
		}

		public Exception getException() {

			return exception;
		}

		public boolean isPerformCaptureComplete() {

			return performCaptureComplete;
		}

	}
}

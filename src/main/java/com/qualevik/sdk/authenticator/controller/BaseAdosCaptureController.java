package com.qualevik.sdk.authenticator.controller;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.capture.ados.CDEM1CaptureDataEncryptor;
import com.qualevik.sdk.authenticator.capture.ados.CaptureDataEncryptor;
import com.qualevik.sdk.authenticator.capture.ados.IServerAuthenticationErrorMapper;
import com.qualevik.sdk.authenticator.capture.ados.ServerAuthenticationErrorMapper;
import com.qualevik.sdk.authenticator.common.R;

import java.util.Arrays;

/**
 * Capture controller for the ADoS server flow. It holds the capture buffers until encryption and
 * stays alive after capture so the later server response calls can reach the same listener.
 */
public abstract class BaseAdosCaptureController extends BaseCaptureController implements AdosCaptureControllerProtocol {

	// Variables
	private CaptureDataEncryptor captureDataEncryptor;
	private IServerAuthenticationErrorMapper serverAuthenticationErrorMapper;
	/**
	 * These buffers are the caller's own arrays, not copies. Wiping zeroes the arrays the client
	 * passed in.
	 */
	private byte[] captureData;
	private byte[] captureKey;
	private CaptureCompleteListener captureListener;

	// Constructor
	public BaseAdosCaptureController() {
		super();

		captureDataEncryptor = new CDEM1CaptureDataEncryptor();
		serverAuthenticationErrorMapper = ServerAuthenticationErrorMapper.getInstance();
	}

	// Private instance functions
	/**
	 * Overwrites the capture data and capture key buffers with zeros.
	 */
	private void wipeCaptureBuffers() {
		// Either buffer may be null. completeCaptureWithData without a key leaves captureKey null.
		if (captureData != null) {
			Arrays.fill(captureData, (byte) 0);
		}
		if (captureKey != null) {
			Arrays.fill(captureKey, (byte) 0);
		}
	}

	// Protected instance functions
	/**
	 * Returns an instance of {@link AuthenticatorError} based on the received
	 * verification and authentication status codes.
	 * 
	 * @param verificationStatusCode
	 *            status code returned by the ADoS server for the verification
	 *            operation.
	 * @param authenticationStatusCode
	 *            status code returned by the ADoS server for the authentication
	 *            operation.
	 * @return an instance of {@link AuthenticatorError} to capture the error
	 *         data reported by the ADoS server.
	 */
	protected AuthenticatorError getAuthError(int verificationStatusCode, int authenticationStatusCode) {

		AuthenticatorError authError = null;

		// A verification status code takes precedence; the authentication code is used only when
		// the verification code is absent (-1).
		if (verificationStatusCode != -1) {

			String authErrorMessage = serverAuthenticationErrorMapper.getErrorString(
					getContext(), verificationStatusCode);

			authError = new AuthenticatorError(verificationStatusCode,
					authErrorMessage);

		} else {

			String authErrorMessage = serverAuthenticationErrorMapper.getErrorString(
					getContext(), authenticationStatusCode);

			authError = new AuthenticatorError(authenticationStatusCode,
					authErrorMessage);
		}

		return authError;
	}

	/**
	 * Return an error message indicating that the maximum number of retries has
	 * been reached, and that the subsequent authentication attempt failed.
	 * 
	 * @param errorMessage
	 *            an error message to be suffixed with the no remaining retries
	 *            message.
	 * @return message indicating max attempts reached.
	 */
	protected String getNoRetriesRemainingMessage(String errorMessage) {
		// A null errorMessage is appended as the text "null" before the max-attempts line.
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(errorMessage);
		stringBuilder.append("\n");
		stringBuilder.append(getContext().getString(R.string.authenticator_max_attempts));

		return stringBuilder.toString();
	}

	/**
	 * Notifies the listener of the ADoS server authentication error.
	 * 
	 * @param authenticatorError
	 *            instance of {@link AuthenticatorError} that wraps information
	 *            about the error received from the ADoS server.
	 * @param retriesRemaining
	 *            number of retries remaining for the user presenting the
	 *            current attempt.
	 * @param listener
	 *            interface that will receive the capture complete response
	 *            notification.
	 */
	protected void notifyListenerOfServerValidationError(AuthenticatorError authenticatorError, int retriesRemaining, CaptureCompleteListener listener) {

		// Check if listener is available.
		if (listener != null) {

			CaptureCompleteResult captureCompleteResult = new CaptureCompleteResult("ServerValidationError", authenticatorError);

			// A value of -1 means the server sent no retry count.
			captureCompleteResult.getInfo().putInt("RetriesRemaining", retriesRemaining);

			listener.onCaptureComplete(captureCompleteResult);
		}
	}

	/**
	 * Notifies the listener that the termination of the authentication request
	 * resulted in a failure.
	 * 
	 * @param listener
	 *            interface that will receive the capture complete response
	 *            notification.
	 */
	protected void notifyListenerOfTerminateFailure(CaptureCompleteListener listener) {

		// Check if listener is available.
		if (listener != null) {

			CaptureCompleteResult captureCompleteResult = new CaptureCompleteResult("TerminateFailure");

			listener.onCaptureComplete(captureCompleteResult);
		}
	}

	/**
	 * This base version accepts every success response, so terminateOnServerResponse never routes
	 * a success into the failure path unless a subclass overrides this.
	 */
	protected boolean validateAdosSuccessResponse(Bundle responseBundle) {

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean destroyOnAuthenticateComplete() {

		// The destroy flags stay false so the controller survives until terminateOnServerResponse
		// or onServerAuthenticationFailed. destroyOnTerminateComplete is not overridden and keeps
		// the base value true.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean destroyOnFailed() {

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean destroyOnRegisterComplete() {

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isNotifyListenerOfClientCaptureComplete() {

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean preCompleteCapture(CaptureCompleteListener listener) {

		boolean performCapture = true;

		return performCapture;
	}

	/**
	 * Notifies the controller listener that a verification attempt failed.
	 */
	protected void onAttemptFailed(Bundle errorBundle, AuthenticatorError authenticatorError,
                                   CaptureCompleteListener listener) {

		// Only the controller listener is told here; authenticatorError and listener are unused.
		notifyVerificationAttemptFailed(errorBundle);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCaptureComplete() throws Exception {

		// The buffers are wiped only after encryption succeeds. If encryption throws, the
		// overridden throwCaptureCompleteException wipes them on the error path.
		captureDataEncryptor.encryptCaptureData(captureData, captureKey, getExtensions(), getResponseExtensions());

		wipeCaptureBuffers();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void completeCaptureWithData(byte[] capturedData, CaptureCompleteListener listener) {

		completeCaptureWithData(capturedData, null, listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void completeCaptureWithData(byte[] capturedData, byte[] captureDataKey, CaptureCompleteListener listener) {

		// Kept for the later server callbacks, which receive no listener of their own.
		captureListener = listener;

		captureData = capturedData;
		captureKey = captureDataKey;

		completeCapture(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onServerAuthenticationFailed(Bundle errorBundle) {

		try {

			// The server bundle is merged into the client extensions so that getIntegerExtension
			// can read it. If there are no extensions, the resulting exception is handled by the
			// catch below.
			getExtensions().putAll(errorBundle);

			// Status codes are read as strings. A non-numeric value throws NumberFormatException,
			// which ends in the catch.
			int authenticationStatusCode = getIntegerExtension("authStatusCode", -1);
			int verificationStatusCode = getIntegerExtension("authStatusCode.verify", -1);

			if (authenticationStatusCode == -1 && verificationStatusCode == -1) {

				// Code 2 is reported when neither status code is present.
				AuthenticatorError authError = new AuthenticatorError(2,
						"ADoS Authentication Status Codes are missing.");

				throwCaptureCompleteClientError(authError, captureListener);
			} else {

				int retriesRemaining = getIntegerExtension("retriesRemaining", -1);

				AuthenticatorError authenticatorError = getAuthError(verificationStatusCode, authenticationStatusCode);

				// The listener always receives the server validation error first. On zero retries
				// a client error and a capture failure follow.
				notifyListenerOfServerValidationError(authenticatorError, retriesRemaining, captureListener);

				// Only an explicit 0 is terminal. A missing count (-1) leaves the attempt open.
				if (retriesRemaining == 0) {

					String newErrorMessage = getNoRetriesRemainingMessage(authenticatorError.getMessage());
					AuthenticatorError authError = new AuthenticatorError(2, newErrorMessage);

					throwCaptureCompleteClientError(authError, captureListener);
				}
			}
		} catch (Exception exception) {

			String errorMessage = getContext().getString(R.string.server_user_auth_processing_failed);

			throwCaptureCompleteException(exception, errorMessage, captureListener);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void terminateOnServerResponse(Bundle responseBundle) {

		try {

			boolean authSuccess = responseBundle.getBoolean("AuthSuccess", false);
			boolean authPass = true;

			if (authSuccess) {

				authPass = validateAdosSuccessResponse(responseBundle);
			}

			// A success that fails validation is treated as a server authentication failure and
			// does not clear the capture data.
			if (authSuccess && !authPass) {

				onServerAuthenticationFailed(responseBundle);
			} else {

				// Stored capture entries are cleared on both terminal outcomes before the listener
				// is notified.
				clearCaptureData();

				if (authSuccess) {

					notifyListenerOfTerminateSuccess(captureListener);
				} else {

					notifyListenerOfTerminateFailure(captureListener);
				}

				notifyTerminateComplete();
			}
		} catch (Exception exception) {

			String errorMessage = getContext().getString(R.string.server_capture_terminate_processing_failed);

			throwCaptureCompleteException(exception, errorMessage, captureListener);
		}
	}

	/**
	 * Wipes the capture buffers and then delegates to
	 * {@link BaseCaptureController#throwCaptureCompleteException(Exception, String, CaptureCompleteListener)}.
	 *
	 * @param exception
	 *            the Exception that was caught.
	 * @param errorMessage
	 *            an error message to add to the exception.
	 * @param listener
	 *            the client's {@link CaptureCompleteListener}.
	 */
	@Override
	protected void throwCaptureCompleteException(Exception exception, String errorMessage,
                                                 CaptureCompleteListener listener) {

		// The buffers are wiped before delegating, so every exception path leaves no plaintext
		// capture data behind.
		wipeCaptureBuffers();

		super.throwCaptureCompleteException(exception, errorMessage, listener);
	}
}

/*
 * Registers each AAID of one authenticator set in turn with the embedded authenticators, signing
 * each new key record before moving to the next. startRegistration begins at index 0.
 * performRegistration mints a key id and either starts the authenticator directly or hands a paged
 * UI wrapper to the listener. The authenticator answers through onRegisterComplete or onFailed. A
 * completed registration launches FinaliseTask, which signs the current record off the main thread
 * and then either advances currentIndex or, after the last AAID, passes every entry to the
 * listener; startOperation undoes the work by deregistering the entries reached so far.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.qualevik.fido.client.sdk.authenticator.ClientOperation.ErrorCallback;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.EmbeddedClient;
import com.qualevik.fido.client.sdk.authenticator.RegistrationOperation.RegistrationCallback;
import com.qualevik.fido.client.sdk.authenticator.RegistrationRequestHolder;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.error.ErrorMapper;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.RegistrationPagedUIAuthenticator;
import com.qualevik.fido.client.sdk.otp.BundleSanitizer;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.exception.AdosModeNotProvidedException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AuthenticatorRegistration extends RegistrationTaskBase<SdkAuthenticatorWrapper> implements Authenticator.AuthenticatorCallback {

	/**
	 * Index into both getAaids() and getEntries(), which are read at the same position. It
	 * advances only after a record is signed, so it equals the AAID count once all are done.
	 */
	private int currentIndex = 0;
    private final Object authenticatorLock = new Object();
    /**
     * Set only for authenticators with their own prompt (not SILENT or OTP) and cleared on
     * completion or failure, so a cancel at other times does nothing.
     */
    private Authenticator activeAuthenticator;
	private FinaliseTask finaliseTask;

	@Override
	protected UafClient getManager() {

		return getEmbeddedClient();
	}

	@Override
    public void startRegistration(AuthenticatorSet authenticatorSet, RegistrationRequestHolder session, RegistrationCallback callback) {

		super.startRegistration(authenticatorSet, session, callback);
        registerCurrent();
	}
	
	@Override
	public void cancelAuthenticationUI() {

        // Read once under the lock, so a concurrent onRegisterComplete or onFailed clearing the
        // field cannot null it between the check and the cancel.
        Authenticator authenticatorToCancel = getActiveAuthenticator();

        if (authenticatorToCancel != null) {
            authenticatorToCancel.cancel();
        }
	}

	@Override
	public void startOperation(int operation, String aaid, ErrorCallback callback) {

		try {
			// While a registration is in progress, currentIndex points at it and it is included;
			// after all AAIDs finish, currentIndex equals the length and is pulled back to the
			// last index. Example: with three AAIDs, currentIndex 1 deregisters entries 0 and 1,
			// and currentIndex 3 deregisters 0, 1 and 2.
			int maxIndex = currentIndex == getAaids().length ? getAaids().length - 1 : currentIndex;

			for (int i = 0; i <= maxIndex; i++) {
					deregisterAuthenticator(getEntries().get(i));
			}
		}
		catch (Exception ex) {

			Logger.error("Failed to abort registration: " + ex.getMessage());
			Logger.error(Logger.stackTraceToString(ex));
			callback.onError(Error.UNEXPECTED_ERROR);
			return;
		}
		// A null error tells the caller the abort finished without failure.
		callback.onError(null);
	}

	@Override
	public void onAuthenticateComplete(Authenticator authenticator, String[] aaids) {
		// Not used for registration.
	}

	@Override
	public void onRegisterComplete(Authenticator callingAuthenticator, String authenticatorId) {
        //indicate no active authenticator state
        setActiveAuthenticator(null);
		// Signing runs in FinaliseTask rather than on this callback's thread; the move to the next
		// AAID waits for that task's result.
		startFinalising();
	}

	@Override
	public void onVerificationAttemptFailed(Authenticator authenticator, Bundle options) {
		// Not used for registration.
	}

	@Override
	public void onFailed(Authenticator callingAuthenticator, int errorCode, String errorMessage) {

        //indicate no active authenticator state
        setActiveAuthenticator(null);

		ErrorMapper errorMapper = new ErrorMapper(errorCode, errorMessage);
		int code = errorMapper.getCode();
		String message = errorMapper.getMessage();

		Logger.error(code + ": " + message + ", AAID: " + getCurrentAaid());
		reportError(wrapError(new Error(code, message)));
	}
	
	protected void reportError(Error error) {

		getListener().onError(error);
	}
	
	protected EmbeddedClient getEmbeddedClient() {

		// Throws ClassCastException if the inherited manager is not an EmbeddedClient.
		return (EmbeddedClient) super.getManager();
	}
	
	protected void deregisterAuthenticator(RegisteredAuthenticator<SdkAuthenticatorWrapper> record) throws Exception {
		
		if (record.keyHandle != null && record.authenticatorId != null) {

			// Enrolment data is kept unless every stored key for this AAID and user id carries the
			// request's username; only then does the setting, default true, decide.
			boolean deleteEnrollmentData = false;
			KeyRecord[] keyRecords = SdkState.getInstance().getSettings().findByAaidAndAppId(record.binding.getAuthenticator().getAuthenticator().getAaid(), getSession().userId);

			if (isSameUser(((RegistrationRequest) getSession().getCurrentMessage()).username, keyRecords)) {

				String setting = SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.deleteEnrollmentData", "true");
				Logger.debug("Delete enrolment data extension value: " + setting);
				deleteEnrollmentData = Boolean.parseBoolean(setting);
			}

			Logger.debug("Deregister with internal authenticator. Authenticator keyId: " + UafMessageUtils.uafEncodeKeyId(record.keyHandle));
			// The key handle bytes turn back into the 32-character id string that
			// performRegistration generated.
			record.binding.getAuthenticator().getSdkAuthenticator().deregister(new String(record.keyHandle), record.authenticatorId, deleteEnrollmentData);
		}
	}

	protected boolean isSameUser(String username, KeyRecord[] keyRecords) {

		// No stored keys counts as the same user, which allows enrolment data to be deleted.
		if (keyRecords == null || keyRecords.length == 0) {
			return true;
		}
		for (KeyRecord keyRecord:keyRecords) {

			if (keyRecord.getUsername().equals(username) == false) {
				return false;
			}
		}
		return true;
	}
	
	protected void startFinalising() {

		// A new task is created each time because an AsyncTask instance can be executed only once.
		finaliseTask = new FinaliseTask();
		finaliseTask.execute();
	}
	
	private void registerCurrent() {

		// Any exception ends this set's registration through the listener:
		// AdosModeNotProvidedException maps to AUTHENTICATOR_NOT_SUPPORTED_ON_SERVER, and
		// everything else maps to UNEXPECTED_ERROR.
		try {
			performRegistration();
		}
		catch (AdosModeNotProvidedException ex) {
			
			Logger.error("Exception thrown while attempting to perform registration of AAID: " + getCurrentAaid() + " as part of registration: " + getAuthenticatorSet().toString());
			Logger.error(Logger.stackTraceToString(ex));
			getListener().onError(wrapError(Error.AUTHENTICATOR_NOT_SUPPORTED_ON_SERVER));
		}
		catch (Exception ex) {
			
			Logger.error("Exception thrown while attempting to perform registration of AAID: " + getCurrentAaid() + " as part of registration: " + getAuthenticatorSet().toString());
			Logger.error(Logger.stackTraceToString(ex));
			getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
		}
	}

	protected Error wrapError(final Error error) {

		return new Error(error, getCurrentAuthenticator());
	}
	
	protected void performRegistration() throws Exception {
		
		// A random UUID without hyphens gives a 32-character hex key id, whose bytes become the
		// record's key handle.
		final String keyId = UUID.randomUUID().toString().replaceAll("-", "");
		getCurrentRecord().keyHandle = keyId.getBytes();

		Logger.debug("Attempt to register user using authenticator with AAID: " + getCurrentAaid());

		// Silent and OTP authenticators are not recorded as active, so cancelAuthenticationUI
		// never tries to cancel them.
		if (getCurrentSdkAuthenticator().getFactor() != Authenticator.Factor.SILENT && getCurrentSdkAuthenticator().getFactor() != Authenticator.Factor.OTP) {
			setActiveAuthenticator(getCurrentSdkAuthenticator());
		}
		// With the standard chooser the authenticator starts now; otherwise it is wrapped with the
		// same key id and options and handed to the listener under this session's step index.
		if(SdkState.getInstance().getAuthenticatorChoiceUi() == IFidoSdk.AuthenticatorChoiceUI.Standard)
			getCurrentSdkAuthenticator().register(keyId, this.buildRegistrationOptions(), this);
		else {
			RegistrationPagedUIAuthenticator registerAuthenticator = new RegistrationPagedUIAuthenticator(getCurrentAuthenticator(), getCurrentSdkAuthenticator(), this.buildRegistrationOptions(), this, this.getAuthenticatorSet(), keyId);
			getListener().onPagedAuthenticatorReady(getSession().currentStep, registerAuthenticator);
		}
	}
	
	protected Bundle buildRegistrationOptions() throws Exception {

		// Prefixed settings from the session extras are merged over the AAID's header settings, so
		// a key present in both takes the prefixed value.
		Bundle options = SettingsHolder.getSettings().getHeaderBundle(getCurrentAaid());
		options.putAll(SettingsHolder.getSettings().getPrefixedBundle(getCurrentAaid(), getSession().extras));
		// Sanitising runs before the challenge and key store order are added, so those two entries
		// are not passed through it.
		BundleSanitizer.sanitize(options);
        addAttestationChallenge(options);
		addKeyStoreOrder(options);
		return options;
	}

    protected void addAttestationChallenge(final Bundle options) {

        byte[] finalChallengeHash = null;

        try {
            finalChallengeHash = CryptoUtils.sha256(getCurrentAuthenticator().getAuthenticationAlgorithm(), getSession().sessionId.getBytes());
        }
        catch (Exception ex) {

            // A hashing failure is logged, not thrown; the bundle then lacks
            // key.attestation.challenge and registration continues.
            Logger.error("Error calculating final challenge hash. Android key attestation check will not be performed.");
            Logger.error(Logger.stackTraceToString(ex));
        }

        if (finalChallengeHash != null) {
            options.putString("key.attestation.challenge", Base64.encodeToString(finalChallengeHash, Base64.DEFAULT));
        }
    }

	protected void addKeyStoreOrder(final Bundle options) {

		final String keyStoreOrder = SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.keyStoreOrder", null);

		if (keyStoreOrder != null) {
			options.putString("keyStoreOrder", keyStoreOrder);
		}
	}

	/**
	 * Valid only while currentIndex is below the entry count; FinaliseTask calls registerCurrent
	 * only in that case.
	 */
	protected RegisteredAuthenticator<SdkAuthenticatorWrapper> getCurrentRecord() {

		return getEntries().get(currentIndex);
	}
	
	protected String getCurrentAaid() {

		return getAaids()[currentIndex];
	}
	
	protected com.qualevik.fido.client.sdk.model.Authenticator getCurrentAuthenticator() {

		return getCurrentRecord().binding.getAuthenticator().getAuthenticator();
	}
	
	protected Authenticator getCurrentSdkAuthenticator() {

		return getCurrentRecord().binding.getAuthenticator().getSdkAuthenticator();
	}

    protected void setActiveAuthenticator(Authenticator activeAuthenticator) {
        synchronized (authenticatorLock) {
            this.activeAuthenticator = activeAuthenticator;
        }
    }

    private Authenticator getActiveAuthenticator() {
        synchronized (authenticatorLock) {
            return activeAuthenticator;
        }
    }

	protected class FinaliseTask extends AsyncTask<Void, Object, Error> {

		@Override
		protected Error doInBackground(Void... params) {

			try {
				signCurrentRecord();
			}
			catch (UafProcessingException ex) {

				Logger.error("Finalise registration failed. Error: [" + ex.getError() + "]");
				return ex.getError();
			}
			catch (Throwable t) {

				Logger.error("Exception thrown during finalise registration.");
				Logger.error(Logger.stackTraceToString(t));
				return Error.UNEXPECTED_ERROR;
			}
			return Error.NO_ERROR;
		}
	
		@Override
		protected void onPostExecute(Error error) {

			finaliseTask = null;
			Logger.debug("Finalise Registration post execute");
			// Code 0 counts as success. Example: with two AAIDs, the first success moves
			// currentIndex to 1 and registers again; the second moves it to 2, equal to the
			// length, so the whole entry list is delivered.
			if (error.getCode() == 0) {

				currentIndex++;
				if (currentIndex < getAaids().length) {
					registerCurrent();
				}
				else {
					getListener().onAuthenticatorsReady(getSession().currentStep, new AuthenticatorList<RegisteredAuthenticator>(getEntries()));
				}
			}
			else {

				// currentIndex was not advanced, so the log and wrapped error name the AAID whose
				// signing failed.
				Logger.error("Finalise registration error. Code: " + error.getCode() + ". Message: " + error.getMessage() + ", AAID: " + getCurrentAaid());
				getListener().onError(wrapError(error));
			}
		}

		@Override
		protected void onCancelled() {

			finaliseTask = null;
		}
		
		protected void signCurrentRecord() throws Exception {
			
			// The session id is given to the processor as its app id, and the single current
			// record goes into a one-element list because the processor takes a collection.
			RecordProcessor recordProcessor = new SignatureRecordProcessor(getSession().sessionId);
			List<RegisteredAuthenticator<SdkAuthenticatorWrapper>> records = new ArrayList<RegisteredAuthenticator<SdkAuthenticatorWrapper>>(1);
			records.add(getCurrentRecord());
			recordProcessor.processRecords(records);
		}
	}
}

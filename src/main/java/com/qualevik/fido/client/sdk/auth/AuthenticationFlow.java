/*
 * Runs one authentication request across each authenticator of an authenticator set in turn, using
 * `requestIndex` to pick the current AAID and pending holder. For the current authenticator, a
 * background task loads the candidate keys that match the request policy. Then the SDK
 * authenticator verifies the user, either directly or through a paged UI object handed to the
 * callback. Authenticator callbacks narrow `candidateKeys` to one key, asking the user to choose
 * an account when more remain and showing the transaction when this is the set's transaction
 * authenticator. A second background task then signs the assertion and either restarts the cycle
 * for the next AAID or returns all pending requests. `currentAuthenticator` is read and written
 * under a lock so that `cancelAuthenticationUI` can reach the authenticator that is verifying the
 * user.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.AsyncTask;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.AuthenticationOperation.AuthenticationUiCallback;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.auth.transaction.PngTransactionSelector;
import com.qualevik.fido.client.sdk.auth.transaction.TransactionSelector;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.error.ErrorMapper;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.AuthenticationPagedUIAuthenticator;
import com.qualevik.fido.client.sdk.otp.BundleSanitizer;
import com.qualevik.sdk.authenticator.Authenticator;

import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

public class AuthenticationFlow extends UafOperationActivity<SdkAuthenticatorWrapper> 
                                implements IChooseAccountCallback, IDisplayTransactionCallback, Authenticator.AuthenticatorCallback {

    /**
     * Shared across the steps of one authenticator: the verification task sets it,
     * `onAuthenticateComplete` and `onChooseAccountComplete` narrow it, and the finalize step
     * signs with the key at index 0, so it must hold exactly one key by then.
     */
    protected List<KeyRecord> candidateKeys;
    /**
     * Picks which transaction of the current message to display; fixed to a
     * `PngTransactionSelector` by the constructor.
     */
    private TransactionSelector keySelector;

    /**
     * Index into both `getAaids()` and `getPendingRequests()`, selecting the current
     * authenticator; it advances only after a successful finalize, and reaching
     * `getAaids().length` ends the flow.
     */
    private int requestIndex = 0;
    
    // Authenticator currently verifying the user, kept so that it can be cancelled.
    private Authenticator currentAuthenticator;
    /**
     * Guards `currentAuthenticator` only, since it is set from task callbacks and read by
     * cancellation.
     */
    private final Object authenticatorLock = new Object();

	/**
	 * Each task field is set when the task starts and cleared in its `onPostExecute` path or in
	 * `onCancelled`.
	 */
	private UserVerificationTask verificationTask;
	private FinalizeAuthenticationTask finalizeTask;


    public AuthenticationFlow() {
    	keySelector = new PngTransactionSelector();
    }
    
    @Override
    public void startAuthentication(AuthenticatorSet authenticatorSet, 
    		AuthenticationRequestParams params, 
    		AuthenticationUiCallback callback) {
    	// The superclass call runs first; `startCurrentAuthentication` then works on the AAID at
    	// `requestIndex`, which is 0 on a fresh instance.
    	super.startAuthentication(authenticatorSet, params, callback);
        startCurrentAuthentication();
    }
    
    @Override
    public void cancelAuthenticationUI() {
	    // Null when no interactive verification is running, because SILENT and OTP factors are
	    // never stored and the completion and failure paths clear it, so cancel is then skipped.
	    Authenticator currentAuth = getCurrentAuthenticator();
	    if (currentAuth != null) {
	    	currentAuth.cancel();
	    }
	}
	
	@Override
	public void onAuthenticateComplete(Authenticator authenticator, String[] remainingKeyIds) {
		try {
			// No returned key IDs means none of the candidate keys exist on the authenticator,
			// which is reported as `KEY_DISAPPEARED_PERMANENTLY` instead of continuing.
			if (remainingKeyIds == null || remainingKeyIds.length == 0) {
				Logger.error("Authentication failed. The authenticator does not contain any of the candidate keys.");
				reportError(wrapError(Error.KEY_DISAPPEARED_PERMANENTLY));
				return;
			} 
			
			// Filter the candidate keys down to those returned by the authenticator.
			if (remainingKeyIds.length < candidateKeys.size()) {
				candidateKeys = getContext().authManager.filterByKeyIds(candidateKeys, remainingKeyIds);
			}

			onKeysFiltered();

		} catch (UafProcessingException exception) {
            Logger.error("Authenticate complete failed. Error: [" + exception.getError() + "]");
            reportError(wrapError(exception.getError()));
        } catch (Exception exception) {
            Logger.error("Authenticate complete exception.");
            Logger.error(Logger.stackTraceToString(exception));
            reportError(wrapError(Error.UNEXPECTED_ERROR));
		}
	}

	@Override
	public void onFailed(Authenticator authenticator, int errorCode, String errorMessage) {
		// The authenticator has finished, so it is cleared before reporting, and a later cancel
		// will not target it.
		setCurrentAuthenticator(null);
		// Converts the authenticator's own error code and message into the SDK code and message
		// that go into the reported `Error`.
		ErrorMapper errorMapper = new ErrorMapper(errorCode, errorMessage);
		int code = errorMapper.getCode();
		String message = errorMapper.getMessage();
        Logger.error(code + ": " + message);
        reportError(wrapError(new Error(code, message)));
	}

	@Override
	public void onVerificationAttemptFailed(Authenticator authenticator, Bundle data) {
		// Runs before the failure is reported, so any counter reset and `onDone` happen before
		// `onAttemptFailed`.
		recordAttemptFailure(authenticator, data);
		// With exactly one candidate key, the failure data names that key's account and key ID.
		if (data != null && candidateKeys.size() == 1) {
			// The bundle is changed in place, so the callback sees these two extra entries.
			data.putString("userAccount", candidateKeys.get(0).getUsername());
			data.putString("userAuthKeyId", candidateKeys.get(0).getKeyId());
		}
		getCallback().onAttemptFailed(getAuthenticatorModel(), data);
		isRetryAllowed();
	}
	
    protected void recordAttemptFailure(Authenticator authenticator, Bundle data) {
    	// Resets unless this is a FINGERPRINT failure whose data carries an `errorCode`, with
    	// `Integer.MIN_VALUE` marking an absent key; for example, a fingerprint failure with
    	// errorCode 5 skips the reset, but the same failure without errorCode resets.
    	if (data == null || authenticator.getFactor() != Authenticator.Factor.FINGERPRINT
    			|| data.getInt("errorCode", Integer.MIN_VALUE) == Integer.MIN_VALUE) {
			getContext().callback.reset();
	    	// After a reset, an attempt count of exactly 1 also signals `onDone` to the UI
	    	// callback.
	    	if (getContext().callback.getAttemptCount() == 1) {
				getCallback().onDone();
	    	}
    	}
    }
	
	@Override
	public void onChooseAccountComplete(AccountInfo selectedAccount) { 
		if (selectedAccount == null) {
            // The user cancelled...
            Logger.error("User cancelled account selection");
            getCallback().onError(wrapError(Error.USER_CANCELLED));
        } else {
        	try {
	            Logger.debug("User selected account: " + selectedAccount.getUserName());
	            // Keeps only the keys of the chosen account; `displayTransactionIfNeeded` then
	            // requires exactly one key to remain.
	            candidateKeys = getContext().authManager.filterByAccount(candidateKeys, selectedAccount);
	            displayTransactionIfNeeded();
        	} catch (UafProcessingException exception) {
                Logger.error("Choose account complete failed. Error: [" + exception.getError() + "]");
                getCallback().onError(wrapError(exception.getError()));
            } catch (Exception exception) {
                Logger.error("Choose account complete exception.");
                Logger.error(Logger.stackTraceToString(exception));
                getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
            }
        }
	}

	@Override
	public void onChooseAccountFailed(String errorMessage) {
        Logger.error("Unexpected error choosing user account. Message: "
        		+ ((errorMessage == null) ? "" : errorMessage));
        getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
	}

	@Override
	public void onDisplayTransactionComplete(Transaction displayedTransaction) {
		// A non-null transaction is the one the user confirmed and is passed on to be signed; null
		// means the user cancelled.
		if (displayedTransaction != null) {
        	startFinalize(displayedTransaction);
        } else {
            // The user cancelled...
            Logger.error("User cancelled transaction.");
            getCallback().onError(wrapError(Error.USER_CANCELLED));
        }
	}

	@Override
	public void onDisplayTransactionFailed(String errorMessage) {
        Logger.error("Unexpected error displaying transaction. Message: "
        		+ ((errorMessage == null) ? "" : errorMessage));
        getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
	}

	@Override
	public void onRegisterComplete(Authenticator authenticator, String aaid) { }

	/**
	 * Terminate the current authenticator.
	 * @param initialAccessToken - the initial access token for the user, used to build the terminate settings; may be null.
	 * @param forceErase - flag passed to the authenticator's terminate call.
	 * @param callback - callback used to notify the calling code when the termination is complete.
	 */
	protected boolean terminateAuthenticator(String initialAccessToken, boolean forceErase, Authenticator.TerminateCallback callback) {
		
		// Stays null when no access token is given, and `terminate` then receives null settings.
		Bundle settings = null;
		
		try {
            // Cleared first so that a concurrent cancel does not act on the authenticator being
            // terminated.
            setCurrentAuthenticator(null);
			if (initialAccessToken != null) {
				settings = SettingsHolder.getSettings().extractResponseBundle(initialAccessToken, getAuthenticatorModel().getAaid());		
			}
			getSdkAuthenticator().terminate(forceErase, settings, callback);
			// True only means the terminate call was issued, and completion arrives through the
			// `TerminateCallback`. False means the error was already reported to the UI callback.
			return true;
		} catch (Exception exception) {
			Logger.error("Exception thrown while attempting to terminate ADOS authenticator with AAID: " + getAuthenticatorModel().getAaid());
            Logger.error(Logger.stackTraceToString(exception));
        	getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
			return false;
		}
	}
	
	/**
	 * Returns an Error that carries the current authenticator model.
	 * 
	 * @param error
	 * @return
	 */
	protected Error wrapError(Error error) {
		// Attaches the model of the authenticator at `requestIndex`, so it must be called while
		// that index is still valid.
		return new Error(error, getAuthenticatorModel());
	}
	
	private void startCurrentAuthentication() {
		try {
			// Only exceptions thrown while creating or starting the task land here, because the
			// task reports its own errors through the callback.
			startVerification();
			
        } catch (Exception exception) {
            Logger.error("Exception thrown while attempting to perform authentication of AAID: " + currentAppId()
	                + " as part of authentication: "
	                + getAuthenticatorSet().toString());
	        Logger.error(Logger.stackTraceToString(exception));
	        getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));    
		}
	}
	
	/**
     * Start the user verification task to verify the user via an authenticator.
     * This is called for each authenticator component of the authentication.
     */
	protected void startVerification() {
		// The holder at `requestIndex` supplies the `SdkAuthenticatorWrapper` whose keys are
		// loaded.
		verificationTask = new UserVerificationTask(getCurrentAuthenticatorHolder().binding.getAuthenticator());
        // `AsyncTask` runs `doInBackground` off the main thread and `onPostExecute` on it, so
        // `onKeysLoaded` runs on the main thread.
        verificationTask.execute();
	}
	
	/**
     * Represents an asynchronous task that gets the candidate signing keys associated
     * with the selected authenticator and then asks the authenticator to verify the user.
     * Failure to load the keys or an unexpected exception are reported to the caller 
     * via an error callback.
     */
    protected class UserVerificationTask extends AsyncTask<Void, Void, Error> {

    	private SdkAuthenticatorWrapper holder;
    	
        /**
         * Associates the holder to a newly created instance of UserVerificationTask.
         */
        UserVerificationTask(SdkAuthenticatorWrapper holder) {
            this.holder = holder;
        }

        @Override
        protected Error doInBackground(Void... params) {
            return loadCandidateKeys(params);
        }

        @Override
        protected void onPostExecute(Error error) {
            onKeysLoaded(error);
        }

        /**
         * Runs on the background thread and replaces `candidateKeys`, filtering by the current
         * `AuthenticationRequest` policy and the context `userId`. It returns `NO_ERROR`, the
         * processing error, or `UNEXPECTED_ERROR` for any other `Throwable`.
         */
        protected Error loadCandidateKeys(Void... params) {
            try {
                Logger.debug("Get candidate signing keys.");
                candidateKeys = getContext().authManager.filterCandidateKeys(
                		holder, ((AuthenticationRequest)getContext().getCurrentMessage()).policy, getContext().userId);
            } catch (UafProcessingException exception) {
                Logger.error("Authentication failed. Error: [" + exception.getError() + "]");
                return exception.getError();
            } catch (Throwable throwable) {
            	Logger.error("Exception thrown while getting candidate signing keys");
    			Logger.error(Logger.stackTraceToString(throwable));
            	return Error.UNEXPECTED_ERROR;
            }
            return Error.NO_ERROR;
        }

        protected void onKeysLoaded(Error error) {
        	verificationTask = null;
            Logger.debug("User verification post execute");
            // Code 0 is `NO_ERROR`; any other error skips verification and is reported with its
            // code and message.
            if (error.getCode() == 0) {
                Logger.debug("Attempt to authenticate user using authenticator with AAID: " + holder.getAuthenticator().getAaid());
                try {

					// Builds one `KeyInfo` per candidate, in list order, from the decoded key ID
					// and the key store type.
					Authenticator.KeyInfo[] keyInfoArray = new Authenticator.KeyInfo[candidateKeys.size()];
					int index = 0;
					for (KeyRecord keyRecord : candidateKeys) {
						keyInfoArray[index] = new Authenticator.KeyInfo(UafMessageUtils.uafDecodeKeyId(keyRecord.getKeyId()), keyRecord.getKeyStoreType());
						index++;
					}

					// Only factors that show user verification are stored as current, so SILENT
					// and OTP authenticators are never cancelled through `cancelAuthenticationUI`.
					if (getSdkAuthenticator().getFactor() != Authenticator.Factor.SILENT && getSdkAuthenticator().getFactor() != Authenticator.Factor.OTP) {
						setCurrentAuthenticator(getSdkAuthenticator());
                    }
					// With the Standard choice UI the authenticator is invoked directly with this
					// flow as its callback. Otherwise the same inputs are wrapped in a paged UI
					// object that is handed to the callback for the current step.
					if (SdkState.getInstance().getAuthenticatorChoiceUi() == IFidoSdk.AuthenticatorChoiceUI.Standard) {
						getSdkAuthenticator().authenticate(keyInfoArray, buildAuthenticationBundle(), AuthenticationFlow.this);
					}
					else {
						AuthenticationPagedUIAuthenticator pagedAuthenticator = new AuthenticationPagedUIAuthenticator(getAuthenticatorModel(), getSdkAuthenticator(), buildAuthenticationBundle(), AuthenticationFlow.this, getAuthenticatorSet(), keyInfoArray);
						getCallback().onPagedAuthenticatorReady(getContext().currentStep, pagedAuthenticator);
					}

                    // Note: We generate the assertion after receiving the result from the
                    // authenticate() finish task.
                } catch (Exception exception) {
                	Logger.error("Authenticator authenticate exception.");
                	Logger.error(Logger.stackTraceToString(exception));
                    getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
                }
            } else {
                Logger.error("User verification task error. Code: " 
                		+ error.getCode() + ". Message: " + error.getMessage());
                getCallback().onError(wrapError(new Error(error.getCode(), error.getMessage())));
            }
        }

        @Override
        protected void onCancelled() {
        	// `AsyncTask` calls `onCancelled` instead of `onPostExecute` after cancellation, so
        	// the field is cleared here too.
        	verificationTask = null;
        }
    }
    
    protected void onKeysFiltered() {
    	// The verification is over, so cancellation no longer has a target.
    	setCurrentAuthenticator(null);
    	chooseAccountIfNeeded();
    }
    
    protected void reportError(Error error) {
		getCallback().onError(error);
    }
    
    /**
     * If multiple candidate signing keys remain then prompt the
     * user to select an account.
     */
    protected void chooseAccountIfNeeded() {
        // A single key goes straight to the transaction step; any other count asks the client to
        // choose an account from the candidates' account infos.
        if (candidateKeys.size() == 1) {
        	displayTransactionIfNeeded();
        } else {
        	getContext().client.chooseAccount(getContext().authManager.toAccountInfos(candidateKeys), this);
        }
    }

    /**
     * If the selected signing key is associated with the authenticator selected for the purposes of
     * transaction confirmation then display the transaction for the selected signing key. 
     */
    protected void displayTransactionIfNeeded() throws UafProcessingException {
        if (candidateKeys.size() != 1) {
        	// Should never be the case if we arrive here so just report the error.
            Logger.error("Logic error. One candidate signing key does not remain after all key filtering is complete.");
            getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
            return;
        }            
        // The transaction is shown only when the current AAID is the set's transaction AAID;
        // otherwise signing starts with a null transaction.
        if (currentAppId().equals(getAuthenticatorSet().getTransactionAaid())) {
            Transaction transaction = keySelector.selectTransaction(getContext().getCurrentMessage());
            getContext().client.displayTransaction(transaction, this);
        } else {
            startFinalize(null);
        }
    }
    
    protected void startFinalize(Transaction displayedTransaction) {
        // Signs with the only remaining key. Its key store type is passed in the parameter named
        // `fcParams`, and `AssertionSigner` receives it in that position.
        finalizeTask = new FinalizeAuthenticationTask(
                UafMessageUtils.uafDecodeKeyId(candidateKeys.get(0).getKeyId()),
                candidateKeys.get(0).getKeyStoreType(),
                displayedTransaction);
        finalizeTask.execute();
    }
    
    /**
     * Represents an asynchronous task that attempts to sign the authentication request
     * message associated with the selected authenticator. Upon successfully
     * signing the authentication request message, this task either (a) starts
     * the authentication for the next authenticator in the request or (b)
     * passes the pending requests back to the caller. Failure 
     * to sign the authentication request message or an unexpected exception are reported 
     * to the caller via an error callback.
     */
    protected class FinalizeAuthenticationTask extends AsyncTask<Void, Void, Error> {

        private Transaction transaction;
        private String keyId;
        /**
         * Holds the key store type given by `startFinalize`.
         */
        private String fcParams;

        /**
         * Associates the signing key, key store type and transaction content to a newly created instance of FinalizeAuthenticationTask.
         */
        FinalizeAuthenticationTask(String keyId, String fcParams, Transaction transaction) {
            this.keyId = keyId;
            this.fcParams = fcParams;
            this.transaction = transaction;
        }

        @Override
        protected Error doInBackground(Void... params) {
            return runFinalize(params);
        }

        @Override
        protected void onPostExecute(Error error) {
            onFinalizeResult(error);
        }

        /**
         * Maps a processing error to its own `Error`, a `SignatureException` to
         * `USER_NOT_RESPONSIVE`, and any other `Throwable` to `UNEXPECTED_ERROR`.
         */
        protected Error runFinalize(Void... params) {
            try {
                submitAuthentication();
            } catch (UafProcessingException exception) {
            	Logger.error("Finalise authentication failed. Error: [" + exception.getError() + "]");
                return exception.getError();
            } catch (SignatureException exception) {
                Logger.error("Authentication signature exception.");
                Logger.error(Logger.stackTraceToString(exception));
                return Error.USER_NOT_RESPONSIVE;
            } catch (Throwable throwable) {
                Logger.error("Exception thrown during finalise authentication.");
                Logger.error(Logger.stackTraceToString(throwable));
                return Error.UNEXPECTED_ERROR;
            }
            return Error.NO_ERROR;
        }

        protected void onFinalizeResult(Error error) {
        	finalizeTask = null;
            Logger.debug("Finalise Authentication post execute");
            if (error.getCode() == 0) {
                // With 2 AAIDs, the first success moves the index to 1 and restarts verification,
                // and the second moves it to 2 and returns all pending requests.
                requestIndex++;
                if (requestIndex < getAaids().length) {
                    startCurrentAuthentication();
                } else {
                    AuthenticationFlow.this.getCallback().onAuthenticatorsReady(
                    		getContext().currentStep, 
                    		new AuthenticatorList<SignedAssertionHolder>(getPendingRequests()));
                }
            } else {
                Logger.error("Final authentication error. Code: " + error.getCode() 
                		+ ". Message: " + error.getMessage());
                AuthenticationFlow.this.getCallback().onError(wrapError(error));
            }
        }

        @Override
        protected void onCancelled() {
        	finalizeTask = null;
        }
    	
    	protected void submitAuthentication() throws Exception {
			// Only the last authenticator's key decides `selectedAaid` in the context.
			if (requestIndex == getAaids().length - 1) {
				getContext().selectedAaid = candidateKeys.get(0).getAaid();
			}
    		// The signer gets a one-element list holding only the current holder, so each finalize
    		// signs for one authenticator.
    		CandidateAuthenticatorCallback signer = new AssertionSigner(getContext().sessionId, keyId, fcParams, transaction);
    	    List<SignedAssertionHolder<SdkAuthenticatorWrapper>> holders = 
    	    		new ArrayList<SignedAssertionHolder<SdkAuthenticatorWrapper>>(1);
    	    holders.add(getCurrentAuthenticatorHolder());
    	    signer.onAuthenticatorsReady(holders);
    	}
    }
    
    /*
     * Subclasses may override this.
     */
    protected boolean isRetryAllowed() {
    	// The result is false unless a subclass overrides it.
    	return false;
    }
	
	protected String currentAppId() {
		// Returns the AAID at `requestIndex`, so it is valid only while the index is below
		// `getAaids().length`.
		return getAaids()[requestIndex]; 
	}
	
	protected SignedAssertionHolder<SdkAuthenticatorWrapper> getCurrentAuthenticatorHolder() {
		// Raw cast of the pending request at `requestIndex`; the flow relies on its order matching
		// `getAaids()`.
		return (SignedAssertionHolder) getPendingRequests().get(requestIndex);
	}
	
	protected com.qualevik.fido.client.sdk.model.Authenticator getAuthenticatorModel() {
		return getCurrentAuthenticatorHolder().binding.getAuthenticator().getAuthenticator();
	}
	
	protected void setCurrentAuthenticator(Authenticator authenticator) {
		synchronized (authenticatorLock) {
			currentAuthenticator = authenticator;
		}
	}
	
	private Authenticator getCurrentAuthenticator() {
		synchronized (authenticatorLock) {
			return currentAuthenticator;
		}
	}
	
	protected Authenticator getSdkAuthenticator() {
		return getCurrentAuthenticatorHolder().binding.getAuthenticator().getSdkAuthenticator();
	}
	
    protected Bundle buildAuthenticationBundle() throws Exception {
    	// Starts from the header bundle for the current AAID. The prefixed extras are added with
    	// `putAll`, so an extra with the same key replaces the header value, and the merged bundle
    	// is then sanitized.
    	Bundle data = SettingsHolder.getSettings().getHeaderBundle(currentAppId());
    	data.putAll(SettingsHolder.getSettings().getPrefixedBundle(currentAppId(), getContext().extras));
    	BundleSanitizer.sanitize(data);
    	return data;
    }
}

/*
 * Sends the whole authentication request to an external UAF client through
 * `UafClientAuthenticateActivity`, then finishes the operation when that client answers.
 * `performAuthentication` rebuilds each request message for the external client, serialises the
 * messages with Gson and starts the activity, after registering this object with
 * `UafAuthenticationNotifier`. The answer arrives in `onUafAuthenticationComplete` or
 * `onUafAuthenticationFailed`. A success is stored in `SessionData` and processed by a background
 * task, which runs `AssertionProcessor` on the first response and reconciles its final challenge
 * parameters with the context session ID. Errors go to the callback, with the authenticator
 * attached only when exactly one AAID is requested.
 */
package com.qualevik.fido.client.sdk.auth;

import android.content.Intent;
import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.AuthenticationOperation.AuthenticationUiCallback;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.IntentClient;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.HandlerRegistry;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.matching.PolicyProcessor;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.uaf.intent.SessionData;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.SignatureException;

public class ExternalAuthenticationHandler extends UafOperationActivity<AuthenticatorWrapper> implements IExternalUafAuthenticationCallback {

	protected ExternalFinalizeTask finalizeTask;
	/**
	 * HTML escaping is disabled so that characters such as `<`, `>`, `=` and `&` appear literally
	 * in the JSON sent to the client.
	 */
	private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	
    @Override
    public void startAuthentication(AuthenticatorSet authenticatorSet, 
    		AuthenticationRequestParams params, 
    		AuthenticationUiCallback callback) {
    	super.startAuthentication(authenticatorSet, params, callback);
        performAuthentication();
    }

    @Override
	public void onUafAuthenticationComplete(String assertion) {
        Logger.debug("UAF authentication on external UAF client succeeded.");
        // The raw assertion is stored under the manager ID before it is processed.
        SessionData.getInstance().put(getManager().getId(), assertion);
        finalizeAuthentication(assertion);
	}

    protected void finalizeAuthentication(String assertion) {
		finalizeTask = new ExternalFinalizeTask(assertion);
		finalizeTask.execute();
	}

	@Override
	public void onUafAuthenticationFailed(Error error) {
        Logger.error("UAF authentication on external UAF client failed. Code: " 
        		+ error.getCode() + ", Message: " + error.getMessage());
		getCallback().onError(withFacetError(error));
	}

	/*
     * When the request names a single AAID, attach that authenticator to the error.
     */
    protected Error withFacetError(Error error) {
        // With several AAIDs there is no single authenticator to attach, so the error is returned
        // unchanged.
        if (getAaids().length == 1) {
            return new Error(error, AuthenticatorStore.getInstance().getAuthenticator(getAaids()[0]));
        }
        return error;
    }

    /**
     * Perform the user authentication.
     */
    protected void performAuthentication() {
        // A UafProcessingException such as UNSUPPORTED_VERSION reaches the caller with its own
        // error. Any other exception while building or sending, such as a failed IntentClient
        // cast, reaches the caller only as UNEXPECTED_ERROR.
        try {
            sendAuthenticationRequest(buildAuthenticationRequests());
        } catch (UafProcessingException e) {
            Logger.error("Authentication request processing failed. Error: [" + e.getError() + "]");
            getCallback().onError(withFacetError(e.getError()));
        } catch (Exception e) {
            Logger.error("Exception thrown while attempting to perform authentication: "
                    + getAuthenticatorSet().toString());
            Logger.error(Logger.stackTraceToString(e));
            getCallback().onError(withFacetError(Error.UNEXPECTED_ERROR));
        }
    }

    protected AuthenticationRequest[] buildAuthenticationRequests() {
    	AuthenticationRequest[] authRequests = getContext().messages;
    	// Each request gets a new object, but the header object is shared with the original
    	// message, so the `upv` and `exts` assignments below also change `getContext().messages`.
    	AuthenticationRequest[] requestCopies = new AuthenticationRequest[authRequests.length];
    	for (int i = 0; i < authRequests.length; i++) {
    		AuthenticationRequest requestCopy = new AuthenticationRequest();
    		requestCopy.header = authRequests[i].header;
    		
    		if (!UafIntents.isStrictUpvEnabled()) {
				// The protocol version is taken from the external client's discovery data; when
				// none is selected, `UNSUPPORTED_VERSION` is thrown and `performAuthentication`
				// reports it.
				requestCopy.header.upv = UafIntents.selectUafVersion(((IntentClient) getManager()).getDiscoveryData());
	    		if (requestCopy.header.upv == null) {
	    			throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
	    		}
			}
    	      // inject our locally registered extensions
    		requestCopy.header.exts = HandlerRegistry.getHandlers().processExtensions(authRequests[i].header.exts);
    		requestCopy.challenge = authRequests[i].challenge;
    		// Only include the transaction when a transaction authenticator is set.
    		if (getAuthenticatorSet().getTransactionAaid() != null) {
	    		requestCopy.transaction = authRequests[i].transaction;
    		}
    		// The policy is rewritten for this authenticator set and the context extras.
    		requestCopy.policy = PolicyProcessor.processPolicy(authRequests[i].policy, 
    				getAuthenticatorSet(), getContext().extras);
    		requestCopies[i] = requestCopy;
    	}
    	return requestCopies;
    }
    
    protected void sendAuthenticationRequest(AuthenticationRequest[] requests) {
    	Logger.debug("Send authentication request message to external UAF client: " 
    			    + getManager().getId());
    	// All request messages are sent together as one JSON array.
    	String authenticationRequestsJson = gson.toJson(requests);
        Logger.debug("Authentication request message: " + authenticationRequestsJson);

        // Register this class as the callback for the external client's result.
        UafAuthenticationNotifier.getInstance().setCallback(this);

        // `FLAG_ACTIVITY_NEW_TASK` is added because an activity started from a non-Activity
        // `Context` needs it, and the `SdkState` context is not known to be an Activity.
        Intent discoveryIntent = new Intent(SdkState.getInstance().getContext(), UafClientAuthenticateActivity.class);
        discoveryIntent.putExtra(UafClientAuthenticateActivity.EXTRA_AUTHENTICATION_REQUEST, authenticationRequestsJson);
        discoveryIntent.putExtra(UafClientAuthenticateActivity.EXTRA_UAF_CLIENT_IDENTIFIER, getManager().getId());
        discoveryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkState.getInstance().getContext().startActivity(discoveryIntent);
    }
    
	/**
     * Represents an asynchronous task that processes the response message returned
     * by the external UAF client. Upon success the pending requests are passed back
     * to the caller; failure or an unexpected exception are reported to the caller 
     * via an error callback.
     */
    protected class ExternalFinalizeTask extends AsyncTask<Void, Void, Error> {
        
    	private String response;
    	
        ExternalFinalizeTask(String response) {
        	this.response = response;
        }

        @Override
        protected Error doInBackground(Void... params) {
            return finalizeInBackground(params);
        }

        @Override
        protected void onPostExecute(Error error) {
            onFinalized(error);
        }

        /**
         * Uses the same mapping as the internal flow: a processing error keeps its `Error`,
         * `SignatureException` becomes `USER_NOT_RESPONSIVE`, and anything else becomes
         * `UNEXPECTED_ERROR`.
         */
        protected Error finalizeInBackground(Void... params) {
            try {
                verifyResponses();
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

        protected void onFinalized(Error error) {
        	finalizeTask = null;
            Logger.debug("Finalise Authentication post execute");
            // On success, all pending requests are returned in one list, because the external
            // client handled every authenticator.
            if (error.getCode() == 0) {
                ExternalAuthenticationHandler.this.getCallback().onAuthenticatorsReady(
                		getContext().currentStep, 
                		new AuthenticatorList<SignedAssertionHolder>(getPendingRequests()));
            } else {
                Logger.error("Finalise authentication error. Code: " + error.getCode() 
                		+ ". Message: " + error.getMessage());
                ExternalAuthenticationHandler.this.getCallback().onError(withFacetError(error));
            }
        }

        @Override
        protected void onCancelled() {
        	finalizeTask = null;
        }
    	
    	protected void verifyResponses() throws Exception {
    		// Only the first response is used; an empty array throws an index exception and ends
    		// as `UNEXPECTED_ERROR`.
    		AuthenticationResponse[] signedAssertions = 
    				gson.fromJson(response, AuthenticationResponse[].class);
    		AssertionProcessor assertionProcessor = 
    				new AssertionProcessor(signedAssertions[0], getContext().authManager);
    		assertionProcessor.onAuthenticatorsReady(getPendingRequests());
    		// The first differing `fcParams` is adopted as the session ID and marked as set. For
    		// example, session `A` with a response carrying `B` becomes `B`, but a later client
    		// returning `C` gives `PROTOCOL_ERROR`.
    		if (!getContext().sessionId.equals(signedAssertions[0].fcParams)) {
    			if (getContext().fcParamsSet) {
    				Logger.error("External clients returned different final challenges. FC1: "
    						+ getContext().sessionId + ", FC2: " + signedAssertions[0].fcParams);
    				Logger.debug("External clients use different fcParams");
    				throw new UafProcessingException(Error.PROTOCOL_ERROR);
    			}
        		getContext().sessionId = signedAssertions[0].fcParams;
        		getContext().fcParamsSet = true;
    		}
    	}
    }
}

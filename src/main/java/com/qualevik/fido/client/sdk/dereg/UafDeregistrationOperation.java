/*
 * Deregisters keys for an application across the registered UAF clients, in two phases.
 * deregisterKey starts a DeregistrationTask whose background step parses and validates the
 * request, sets SettingsHolder from the header extensions, picks the key ID and loads the client
 * list. On completion, onDeregistrationResult starts deregisterNext, which asks each client in
 * turn and advances only when the current one reports success. Shared fields carry the context,
 * client list and current index between these steps. running stays true until the last client
 * finishes or a step fails, and then the callback is told of completion or failure.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.authenticator.ClientRegistry;
import com.qualevik.fido.client.sdk.authenticator.DeregistrationOperation.DeregistrationCallback;
import com.qualevik.fido.client.sdk.authenticator.DeregistrationParams;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.List;

/**
 * Class implementing de-registration functionality.
 */
public class UafDeregistrationOperation implements IUafClientOperation, KeyDeregistrar2 {

	private DeregistrationTask deregistrationTask = null;
	private IUafDeregistrationCallback callback;
	private List<UafClient> authenticators;
	private DeregistrationParams deregistrationContext;
	/**
	 * Index into authenticators of the client being deregistered; set to 0 at the end of
	 * doInBackground and advanced only on success.
	 */
	private int currentIndex;
	/**
	 * Guards against overlapping requests for the whole chain, not just the AsyncTask, since
	 * deregisterNext keeps running after the task has finished.
	 */
	private boolean running = false;

	@Override
	public void deregisterKey(String uafDeregistrationRequest, IUafDeregistrationCallback deregistrationCallback) {
		Logger.debug("************************");
		Logger.debug("SDK UAF DEREGISTER START");
		Logger.debug("************************");
		if (!running) {
			Logger.debug("Async task not running, go ahead...");
			// A null callback throws; a null request is reported through the callback and stops
			// here.
			if (!validateRequest(uafDeregistrationRequest, deregistrationCallback)) return;

			if (!SdkState.getInstance().isActive()) {
				deregistrationCallback.onUafDeregistrationFailed(Error.SDK_NOT_INITIALISED.getCode(), Error.SDK_NOT_INITIALISED.getMessage());
				return;
			}

			running = true;
			callback = deregistrationCallback;
			deregistrationTask = new DeregistrationTask(uafDeregistrationRequest);
			deregistrationTask.execute();
		} else {
			Logger.debug("Async task running, do nothing.");
		}
	}

	private boolean validateRequest(String uafDeregistrationRequest, IUafDeregistrationCallback deregistrationCallback) {
		if (deregistrationCallback == null) {
			throw new NullPointerException("deregistrationCallback is null");
		}
		if (uafDeregistrationRequest == null) {
			deregistrationCallback.onUafDeregistrationFailed(Error.UNEXPECTED_ERROR.getCode(), "deregistrationRequest is null.");
			return false;
		}
		return true;
	}

	/**
	 * Each success increments currentIndex and recurses, so clients are handled strictly one after
	 * another; the first error ends the chain and no further clients are tried.
	 */
	protected void deregisterNext() {
		//Deregister with the current client; on success move on to the next one
		try {
			currentAuthenticator().startDeregistration(deregistrationContext, new DeregistrationCallback() {
				@Override
				public void onDeregistered() {
					currentIndex++;
					if (currentIndex < authenticators.size()) {
						deregisterNext();
					} else {
						Logger.debug("***************************");
						Logger.debug("SDK UAF DEREGISTER COMPLETE");
						Logger.debug("***************************");
						running = false;
						callback.onUafDeregistrationComplete();
					}
				}

				@Override
				public void onError(Error error) {
					// currentIndex is not advanced on error, so this names the client that failed.
					Logger.error("De-registration failed with authenticator manager ID: " + currentAuthenticator().getId() + ", Error code: " + error.getCode()
							+ ", Error message: " + error.getMessage());
					Logger.debug("*************************");
					Logger.debug("SDK UAF DEREGISTER FAILED");
					Logger.debug("*************************");
					running = false;
					callback.onUafDeregistrationFailed(error.getCode(), error.getMessage());
				}
			});
		} catch (Exception e) {
			// Reached if startDeregistration or currentAuthenticator throws; with an empty client
			// list, get(0) throws and the request fails with UNEXPECTED_ERROR.
			Logger.error("Exception thrown while attempting to deregister.");
			Logger.error(Logger.stackTraceToString(e));
			running = false;
			callback.onUafDeregistrationFailed(Error.UNEXPECTED_ERROR.getCode(),
					Error.UNEXPECTED_ERROR.getMessage());
		}
	}

	private UafClient currentAuthenticator() {
		return authenticators.get(currentIndex);
	}

	/**
	 * De-register perform de-registration and return result.
	 */
	protected class DeregistrationTask extends AsyncTask<Void, Void, Error> {

		private final String request;
	
		DeregistrationTask(String request) {
			this.request = request;
		}
	
		@Override
		protected Error doInBackground(Void... params) {
			Logger.debug("Deregister: " + request);
			try {
				//Validate the request message and get the most preferred message index
				UafProtocolMessageBase[] uafProtocolMessages = UafMessageUtils.validateUafMessage(request, UafMessageUtils.OpDirection.Request, Operation.Dereg);
				

				// Exactly one message is accepted; any other count raises PROTOCOL_ERROR, which
				// the first catch returns as the task result.
				if (uafProtocolMessages.length != 1)
				{
					Logger.error("Invalid number of UAF messages in the request.");
					throw new UafProcessingException(Error.PROTOCOL_ERROR);
				}
				int messageIndex = UafMessageUtils.getMostPreferredMessageIndex(uafProtocolMessages);

				//Create the context
				deregistrationContext = new DeregistrationParams();
				deregistrationContext.request = (DeregistrationRequest)uafProtocolMessages[messageIndex];

				//Need to setup the settings holder from server policy
				SettingsHolder.initialize(deregistrationContext.request.header.exts);
			
				// An absent or empty appID falls back to the facet ID derived from the SDK's
				// context; otherwise the request's appID is the key ID.
				if (deregistrationContext.request.header.appID == null ||
						deregistrationContext.request.header.appID.length() == 0) {
					deregistrationContext.keyId = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
				} else {
					//De-register the key based on the request AppID
					deregistrationContext.keyId = deregistrationContext.request.header.appID;
				}

				//Build a list of the authenticators. Remove any ADoS authenticator duplicates
				authenticators = ClientRegistry.getInstance().getClients();
				// Edits the list now held in authenticators, which deregisterNext later walks.
				removeAdosIfEmbedded();

				//Setup to loop over the authenticators
				currentIndex = 0;
			}
			catch (UafProcessingException ex){
				Logger.error("Deregistration failed. Error: [" + ex.getError() + "]");
				return ex.getError();
			}
			catch (Throwable e) {
				Logger.error("Exception thrown during deregistration");
				Logger.error(Logger.stackTraceToString(e));
				return Error.UNEXPECTED_ERROR;
			}
			return Error.NO_ERROR;
		}

		/**
		 * Remembers the last Embedded and last ADoS client seen, and removes that ADoS client only
		 * when both exist: for example Embedded, ADoS and one other client become Embedded and the
		 * other client, while ADoS plus one other client is left alone.
		 */
		private void removeAdosIfEmbedded() {

			UafClient embedded = null;
			UafClient ados = null;

			for (UafClient client : authenticators) {
				if (client.getType() == UafClient.ClientType.Embedded) {
					embedded = client;
				}
				if (client.getType() == UafClient.ClientType.ADoS) {
					ados = client;
				}
			}

			//If there is both and embedded and ADoS clients then remove the ADoS one
			//as built in takes precedence.
			if (embedded != null && ados != null) {
				authenticators.remove(ados);
			}
		}

		@Override
		protected void onPostExecute(Error result) {
			onDeregistrationResult(result);
		}
	
		protected void onDeregistrationResult(Error result) {
			// Clears the task reference before starting the chain; running stays true until
			// deregisterNext finishes.
			deregistrationTask = null;
			Logger.debug("Deregister post execute");
			if (result.getCode() == 0) {
				//Start the De-registration
				deregisterNext();
			} else {
				Logger.error("Deregistration error. Code: " + result.getCode() + ". Message: " + result.getMessage());
				running = false;
				callback.onUafDeregistrationFailed(result.getCode(), result.getMessage());
			}
		}
	
		@Override
		protected void onCancelled() {
			// Resets running so a new request can start; the callback is not told of the
			// cancellation.
			running = false;
			deregistrationTask = null;
		}
	}
}

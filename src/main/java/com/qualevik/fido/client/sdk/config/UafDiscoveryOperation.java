/*
 * Reports which authenticators the SDK knows about, either synchronously through discover or on an
 * Android AsyncTask through discoverAsync. Both paths check that the SDK is active, reset
 * SettingsHolder with no extensions, then call buildDiscoveryData. That method turns the
 * AuthenticatorStore contents into registrations via the session's AuthenticatorSelector and adds
 * the SDK name, version and supported UAF versions. The async path keeps the callback and the
 * running task in fields, and the task hands its result to the callback on completion.
 */
package com.qualevik.fido.client.sdk.config;

import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.IUafDiscoverCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.matching.AuthenticatorSelector;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.DiscoveryData;

public class UafDiscoveryOperation implements IUafClientOperation, DiscoveryOperation {

	/**
	 * Non-null only while a task is in flight; a second discoverAsync during that time is ignored
	 * without calling its callback.
	 */
	private DiscoveryTask discoveryTask;
	private IUafDiscoverCallback callback;

	@Override
	public void discoverAsync(IUafDiscoverCallback discoverCallback) {
		Logger.debug("**********************");
		Logger.debug("SDK UAF DISCOVER START");
		Logger.debug("**********************");
		if (discoveryTask == null) {
			Logger.debug("Async task not running, go ahead...");
			// Checks run only when idle, so a null callback passed while a task runs is silently
			// ignored rather than throwing.
			checkCallback(discoverCallback);

			if (!SdkState.getInstance().isActive()) {
				// An inactive SDK is reported through the callback here, whereas discover throws
				// for the same case.
				discoverCallback.onUafDiscoverFailed(Error.SDK_NOT_INITIALISED.getCode(), Error.SDK_NOT_INITIALISED.getMessage());
				return;
			}

			callback = discoverCallback;
			discoveryTask = new DiscoveryTask();
			discoveryTask.execute();
		} else {
			Logger.debug("Async task running, do nothing.");
		}
	}

	@Override
	public DiscoveryData discover() throws UafProcessingException {
		Logger.debug("**********************");
		Logger.debug("SDK UAF DISCOVER START");
		Logger.debug("**********************");
		if (!SdkState.getInstance().isActive()) {
			throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
		}

		SettingsHolder.initialize(null);
		Logger.debug("Perform UAF discovery.");
		DiscoveryData discoveryData = buildDiscoveryData();

		Logger.debug("Discovered the following available authenticators:");
		logAuthenticators(discoveryData.getAvailableAuthenticators());

		Logger.debug("*************************");
		Logger.debug("SDK UAF DISCOVER COMPLETE");
		Logger.debug("*************************");

		return discoveryData;
	}

	private void checkCallback(IUafDiscoverCallback discoverCallback) {
		if (discoverCallback == null)
			throw new NullPointerException("discoverCallback is null");
	}

	protected DiscoveryData buildDiscoveryData() {
		Authenticator[] authenticators = AuthenticatorStore.getInstance().getAuthenticators();

		AuthenticatorSelector authenticatorSelector = SdkState.getInstance().getSession();
		// A store with no entries gives an empty registration array rather than calling the
		// selector with null.
		AuthenticatorReg[] regs = authenticators == null ? new AuthenticatorReg[0] : authenticatorSelector.toRegistrations(authenticators);
		DiscoveryData discoveryData = new DiscoveryData();
		discoveryData.setAvailableAuthenticators(regs);
		discoveryData.setClientVendor(SdkState.getInstance().getSdkName());
		discoveryData.setClientVersion(SdkState.getInstance().getVersion());
		discoveryData.setSupportedUAFVersions(SdkState.getInstance().getVersions());
		return discoveryData;
	}

	protected void logAuthenticators(Authenticator[] authenticators) {
		StringBuilder availableAuthenticators = new StringBuilder();
		availableAuthenticators.append("AAIDs: ");
		for (Authenticator authenticator : authenticators) {
			availableAuthenticators.append(authenticator.getAaid());
			availableAuthenticators.append(" ");
		}
		Logger.debug(availableAuthenticators.toString());
	}

	protected class DiscoveryTask extends AsyncTask<Void, Void, Error> {

		private DiscoveryData discoveryData;

		DiscoveryTask() {
		}

		/**
		 * Runs off the main thread; any Throwable is logged and mapped to UNEXPECTED_ERROR so the
		 * callback still fires.
		 */
		@Override
		protected Error doInBackground(Void... params) {
			Logger.debug("Perform UAF discovery.");
			try {
				SettingsHolder.initialize(null);
				discoveryData = buildDiscoveryData();
				Logger.debug("Discovered the following available authenticators:");
				logAuthenticators(discoveryData.getAvailableAuthenticators());
			} catch (Throwable e) {
				Logger.error("Exception thrown during discovery");
				Logger.error(Logger.stackTraceToString(e));
				return Error.UNEXPECTED_ERROR;
			}
			return Error.NO_ERROR;
		}

		@Override
		protected void onPostExecute(Error result) {
			onDiscoveryResult(result);
		}

		protected void onDiscoveryResult(Error error) {
			// Cleared before invoking the callback so the callback itself may start another
			// discovery.
			discoveryTask = null;
			Logger.debug("Discovery post execute");
			// Code 0 is taken as success and delivers the data built in doInBackground.
			if (error.getCode() == 0) {
				Logger.debug("*************************");
				Logger.debug("SDK UAF DISCOVER COMPLETE");
				Logger.debug("*************************");
				callback.onUafDiscoverComplete(discoveryData);
			} else {
				Logger.error("Discovery error. Code: " + error.getCode() + ". Message: " + error.getMessage());
				callback.onUafDiscoverFailed(error.getCode(), error.getMessage());
			}
		}

		@Override
		protected void onCancelled() {
			// Clears the task so a cancelled discovery does not block later calls; no callback is
			// made.
			discoveryTask = null;
		}
	}

}

/*
 * Initialises the SDK. An AsyncTask fills the shared SdkState singleton with stores, versions, the
 * caller's bundle and capture factory, a persisted app id and a validated licence. It records
 * root, debugger or emulator findings without failing. Back on the main thread, a good result
 * starts the authenticator SDK; when that succeeds, a worker thread migrates stores, finishes any
 * re-encryption, rebuilds the authenticator store and looks for installed FIDO UAF ASMs and
 * clients. If any are found, InitialiseSdkActivity is launched after this instance is registered;
 * otherwise completion is reported straight away. The class is itself an IUafInitialiseCallback
 * and passes completion and failure on to the caller's callback through the main looper.
 */
package com.qualevik.fido.client.sdk.init;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.qualevik.fido.client.sdk.authenticator.AdosAuthenticatorManager;
import com.qualevik.fido.client.sdk.authenticator.EmbeddedClient;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafClientOperation;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.keys.KeyDatabase2;
import com.qualevik.fido.client.sdk.keys.SqlCounterDao;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.matching.PolicyMatcher;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.state.EnvironmentChecker;
import com.qualevik.fido.client.sdk.uaf.asm.AsmLogger;
import com.qualevik.fido.client.sdk.uaf.intent.ClientRegistry;
import com.qualevik.sdk.authenticator.AuthenticatorSdk;
import com.qualevik.sdk.authenticator.CaptureFragmentFactory;
import com.qualevik.sdk.crypto.Reencryptor;
import com.qualevik.sdk.crypto.ReencryptorFactory;
import com.scottyab.rootbeer.RootBeer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SdkInitialiser implements IUafClientOperation,
		IUafInitialiseCallback, Initialiser {

	/**
	 * Non-null from the moment a run starts until handleResult or onCancelled clears it; while it
	 * is set, a new initialise call is refused.
	 */
	private InitialiseTask initialiseTask = null;
	/**
	 * The caller's callback from the latest accepted initialise call; every relayed outcome goes
	 * to this object.
	 */
	private IUafInitialiseCallback initialiseCallback;
	/**
	 * Replaced with a new empty list on each accepted call, then filled by the checks and the
	 * worker thread; these findings never turn a run into a failure.
	 */
	private List<Error> errors;

	public SdkInitialiser() {
	}

	@Override
	public void initialise(Bundle bundle, CaptureFragmentFactory captureFragmentFactory,
						   IUafInitialiseCallback initialiseCallback) {

		Logger.debug("************************"); //$NON-NLS-1$
		Logger.debug("SDK UAF INITIALISE START"); //$NON-NLS-1$
		Logger.debug("************************"); //$NON-NLS-1$

		// A second call made while a task exists is answered at once with SDK_INITIALISING on the
		// callback it passed, and the running task is left alone.
		if (initialiseTask == null) {

			Logger.debug("Async task not running, go ahead..."); //$NON-NLS-1$

			// Throws before any field is touched, so a null callback leaves a running-state check
			// of the next call unaffected.
			checkCallback(initialiseCallback);

			this.initialiseCallback = initialiseCallback;

			// Start the initialisation using an Async Task
			initialiseTask = new InitialiseTask(bundle, captureFragmentFactory);

			errors = new ArrayList<Error>();

			initialiseTask.execute();

		} else {

			Logger.debug("Initialise async task running, do nothing."); //$NON-NLS-1$

			// Already running.
			initialiseCallback.onUafInitialiseFailed(
					Error.SDK_INITIALISING.getCode(),
					Error.SDK_INITIALISING.getMessage());
		}
	}

	@Override
	public boolean isInitialised() {
		// The flag is set false at the start of runChecks and true only in
		// onUafInitialiseComplete, so it reads false for the whole of a run.
		return SdkState.getInstance().isActive();
	}

	private void checkCallback(IUafInitialiseCallback initialiseCallback) {
		if (initialiseCallback == null) {
			throw new NullPointerException("initialiseCallback is null"); //$NON-NLS-1$
		}
	}

	@Override
	public void onUafInitialiseComplete() {

		// The flag is set on the calling thread before the post, so isInitialised is already true
		// when the client's callback runs.
		SdkState.getInstance().setActive(true);

		Logger.debug("***************************"); //$NON-NLS-1$
		Logger.debug("SDK UAF INITIALISE COMPLETE"); //$NON-NLS-1$
		Logger.debug("***************************"); //$NON-NLS-1$

		// Post back onto main thread before calling client back.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				SdkInitialiser.this.initialiseCallback.onUafInitialiseComplete();
			}
		});
	}

	public boolean hasErrors() {
		// False before the first initialise call, because the list is still null then.
		return (errors != null && errors.size() > 0);
	}

	public List<Error> getErrors() {
		if (errors == null) {
			// Both branches return a read-only view; callers get an empty list instead of null
			// before any run.
			return Collections.unmodifiableList(new ArrayList<Error>());
		} else {
			return Collections.unmodifiableList(errors);
		}
	}

	@Override
	public void onUafInitialiseFailed(final int code, final String message) {
		// Post back onto main thread before calling client back.
		Handler handler = new Handler(Looper.getMainLooper());
		// Posting keeps the client's callback on the main thread even when this method is called
		// from the worker thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				SdkInitialiser.this.initialiseCallback.onUafInitialiseFailed(
						code, message);
			}
		});
	}

	/**
	 * Runs runChecks off the main thread; its Error result is handed to handleResult on the main
	 * thread through onPostExecute.
	 */
	protected class InitialiseTask extends AsyncTask<Void, Void, Error> {

		private final CaptureFragmentFactory captureFactory;
		private final Bundle extras;

		public InitialiseTask(Bundle extras, CaptureFragmentFactory captureFactory) {
			this.extras = extras;
			this.captureFactory = captureFactory;
		}

		@Override
		protected Error doInBackground(Void... params) {
			return runChecks(params);
		}

		@Override
		protected void onPostExecute(Error error) {
			handleResult(error);
		}

		protected Error runChecks(Void... params) {

			// Stays NO_ERROR unless an early return happens; the security findings below go into
			// errors, not into this result.
			Error error = Error.NO_ERROR;

			try {

				SdkState.getInstance().setActive(false);

				// The settings store has to be set before the matcher below reads it back through
				// getSettings as its registration store.
				SdkState.getInstance().setSettings(new KeyDatabase2(SdkState.getInstance().getContext()));
				SdkState.getInstance().setListener(new SqlCounterDao(SdkState.getInstance().getContext()));
				PolicyMatcher matcher = new PolicyMatcher();
				matcher.setRegistrationStore(SdkState.getInstance().getSettings());
				SdkState.getInstance().setSession(matcher);

				// Index 0 holds 1.1 and index 1 holds 1.0, so the newer version comes first in the
				// stored array.
				Version[] versionArr = new Version[2];
				versionArr[0] = new Version(1, 1);
				versionArr[1] = new Version(1, 0);

				SdkState.getInstance().setVersions(versionArr);
				SdkState.getInstance().setVersion(new Version(2, 5));

				// Save the extras bundle
				SdkState.getInstance().setBundle(extras);
				SdkState.getInstance().setCaptureFragmentFactory(captureFactory);

				// Must run after the context-dependent stores exist; it writes the user name that
				// later stages read from SdkState.
				ensureUniqueAppId();

				// Need to initialize settings to check licence string.
				SettingsHolder.initialize(null);
				Logger.setEnabled(Boolean.parseBoolean(SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.log", "false"))); //$NON-NLS-1$
				String licenceKey = SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.license", null);
				InitConfig initConfig = new InitConfig(SdkState.getInstance().getContext(), licenceKey);
				// A licence that fails validation returns before setInitConfig and before the root
				// and environment checks run.
				if (initConfig.validate().getCode() != Error.NO_ERROR.getCode()) {
					return new Error(Error.AUTHENTICATOR_ACCESS_DENIED.getCode(), "The supplied Daon authenticator license is not valid.");
				}
				SdkState.getInstance().setInitConfig(initConfig);

				// Run security checks.
				if (new RootBeer(SdkState.getInstance().getContext()).isRooted()) {
					errors.add(Error.DEVICE_ROOTED);
				}
				// Only the "Debugger" and "Emulator" results add an error; any other string falls
				// through and adds nothing.
				switch (EnvironmentChecker.checkEnvironment()) {
				case "Debugger":
					errors.add(Error.APP_CAN_BE_DEBUGGED);
					break;
				case "Emulator":
					errors.add(Error.APP_RUNNING_IN_AN_EMULATOR);
					break;
				}

			} catch (Throwable t) {
				Logger.error("Exception thrown during initialisation"); //$NON-NLS-1$
				Logger.error(Logger.stackTraceToString(t));
				return Error.UNEXPECTED_ERROR;
			}

			return error;
		}

		protected void ensureUniqueAppId() {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(SdkState.getInstance().getContext());

			// First run: no value is stored, so a random UUID is made and saved. Later runs read
			// the same id back, which keeps it stable across launches.
			String appId = prefs.getString("UNIQUE_APP_ID", null); //$NON-NLS-1$

			if (appId == null) {

				appId = UUID.randomUUID().toString();

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("UNIQUE_APP_ID", appId); //$NON-NLS-1$
				// apply writes to disk in the background, but the in-memory preferences hold the
				// new id at once.
				editor.apply();
			}

			SdkState.getInstance().setUserName(appId);
		}

		protected void handleResult(Error error) {

			// Clearing the task here lets initialise accept a new call from this point on, while
			// the authenticator SDK and worker stages below still run.
			initialiseTask = null;

			// A code of 0 counts as success; any other code goes straight to the client's
			// callback, already on the main thread because onPostExecute calls this method.
			if (error.getCode() == 0) {
				AuthenticatorSdk panther = AuthenticatorSdk.getInstance();
				panther.initialize(
						SdkState.getInstance().getContext(),
						SdkState.getInstance().getBundle(),
						SdkState.getInstance().getCaptureFragmentFactory(),
						new AuthenticatorSdk.InitializeCallback() {

							@Override
							public void onAuthenticatorSdkInitSuccess() {

								Logger.debug("Authenticator SDK initialized successfully"); //$NON-NLS-1$

								new Thread(new Runnable() {
									@Override
									public void run() {

										try {

											SdkState.getInstance().getListener().migrate();
											SdkState.getInstance().getSettings().needsMigration();

											Reencryptor reencryptor = ReencryptorFactory
													.getReencryptor(SdkState.getInstance().getContext());
											if (reencryptor.isReencryptRequired()) {
												reencryptor.finalizeReencrypt();
											}

											// The store is emptied before embedded, and optionally
											// ADOS, authenticators are registered, so an empty
											// store afterwards means this run registered none.
											AuthenticatorStore.getInstance().clear();

											EmbeddedClient.registerEmbedded();

											if (isAdosEnabled()) {
												AdosAuthenticatorManager.registerEmbeddedAuthenticators();
											}

											if (AuthenticatorStore.getInstance().getAllEntries() == null ||
													AuthenticatorStore.getInstance().getAllEntries().length == 0) {
												// Adds a finding only; the flow goes on and can
												// still report completion.
												errors.add(Error.LICENSE_NO_AUTHENTICATORS);
											}

											// When the setting is a case-insensitive "true",
											// discovery is skipped and completion is reported from
											// this worker thread.
											if (
													Boolean.parseBoolean(SettingsHolder.getSettings()
															.getStringOrDefault("com.qualevik.sdk.ignoreNativeClients", "false"))) { //$NON-NLS-1$

												Logger.debug("Ignore native clients"); //$NON-NLS-1$

												onUafInitialiseComplete();

											} else {

												Logger.debug("Discover native clients"); //$NON-NLS-1$

												final ResolveInfo[] asmList = findAcceptedAsms();

												final ResolveInfo[] clientList = findAcceptedClients();

												// With nothing installed in either category, no
												// activity is started and completion is reported
												// directly.
												if (asmList.length > 0 || clientList.length > 0) {

													// Post onto the main thread
													// before launching the
													// activity.
													Handler handler = new Handler(
															Looper.getMainLooper());
													handler.post(new Runnable() {
														@Override
														public void run() {

															// Register the
															// listener to be
															// used by
															// the
															// InitialiseSdkActivity.
															InitialiseCallbackRegistry.getInstance()
																	.register(SdkInitialiser.this);

															// Start the
															// activity
															// with the
															// discovered
															// lists.
															Intent i = new Intent(
																	SdkState.getInstance().getContext(),
																	InitialiseSdkActivity.class);
															// Starting an activity from a context that is not an
															// Activity requires this flag.
															i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															// Each extra is added only when its array is
															// non-empty, so the activity sees an absent key
															// instead of an empty array.
															if (asmList.length > 0) {
																i.putExtra(
																		"asmList",
																		asmList);
															}
															if (clientList.length > 0) {
																i.putExtra(
																		"clientList",
																		clientList);
															}
															SdkState.getInstance().getContext().startActivity(i);
														}
													});
												} else {
													onUafInitialiseComplete();
												}
											}

										} catch (Throwable t) {
											// Covers migration, re-encryption, registration and
											// discovery failures; they all reach the client as
											// UNEXPECTED_ERROR.
											handleFailure(t);
										}
									}
								}).start();
							}

							@Override
							public void onAuthenticatorSdkInitFailure(Throwable t) {
								handleFailure(t);
							}
						});
			} else {
				initialiseCallback.onUafInitialiseFailed(error.getCode(),
						error.getMessage());
			}
		}

		@Override
		protected void onCancelled() {
			// Without this reset, a cancelled task would leave the field set and every later
			// initialise call would be refused.
			initialiseTask = null;
		}

		private void handleFailure(Throwable t) {
			Logger.error("FIDO SDK failed to initalise"); //$NON-NLS-1$
			Logger.error(Logger.stackTraceToString(t));
			// Calls the client's callback directly, on whichever thread failed, without the
			// main-looper post used by onUafInitialiseFailed.
			initialiseCallback.onUafInitialiseFailed(
					Error.UNEXPECTED_ERROR.getCode(),
					"FIDO SDK failed to initalise"); //$NON-NLS-1$
		}

		private boolean isAdosEnabled() {
			String s = SdkState.getInstance().getBundle().getString(
					"com.qualevik.sdk.ados.enabled",
					null);

			// Missing means false; for example "TRUE" gives true, and "yes" gives false.
			return (s != null) ? Boolean.parseBoolean(s) : false;
		}

		private ResolveInfo[] findAcceptedAsms() {

			Intent queryIntent = new Intent();
			queryIntent.setAction("org.fidoalliance.intent.FIDO_OPERATION");
			queryIntent.setType("application/fido.uaf_asm+json");
			PackageManager manager = SdkState.getInstance().getContext().getPackageManager();
			// Lists every installed activity that handles the FIDO operation action for the ASM
			// JSON type.
			List<ResolveInfo> asmActivities = manager.queryIntentActivities(
					queryIntent, 0);

			// Get the accepted asm list.
			String acceptedAsms = SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.acceptedAsms", null);

			// A null setting keeps every discovered activity. An empty string keeps none. A list
			// such as "com.a, com.b" keeps only activities whose package equals a trimmed name.
			if (acceptedAsms != null) {
				Logger.debug("Filter accepted ASMs."); //$NON-NLS-1$
				List<ResolveInfo> acceptedActivities = new ArrayList<ResolveInfo>();
				if (acceptedAsms.length() > 0) {

					// Filter the activities so that only the accepted list
					// remains.
					String[] names = acceptedAsms.split(","); //$NON-NLS-1$

					if (names.length > 0 && asmActivities != null) {

						for (ResolveInfo asm : asmActivities) {
							for (String name : names) {
								if (name.trim().equals(asm.activityInfo.packageName)) {
									Logger.debug("Accept ASM activity with package: " + asm.activityInfo.packageName); //$NON-NLS-1$
									acceptedActivities.add(asm);
									// The break stops one activity being added twice when its
									// package is named more than once.
									break;
								}
							}
						}
					}

				} else {
					// An empty accepted asm list has been supplied.
					Logger.warn("Empty accepted ASMs list supplied. Native ASMs will be ignored."); //$NON-NLS-1$
				}

				asmActivities = acceptedActivities;
			}

			AsmLogger.logActivities(asmActivities);

			// The array is sized from the final list, so it holds exactly the filtered activities.
			return asmActivities.toArray(new ResolveInfo[asmActivities.size()]);
		}

		private ResolveInfo[] findAcceptedClients() {

			Intent queryIntent = new Intent();
			queryIntent.setAction("org.fidoalliance.intent.FIDO_OPERATION");
			queryIntent.setType("application/fido.uaf_client+json");
			PackageManager manager = SdkState.getInstance().getContext().getPackageManager();
			List<ResolveInfo> clientActivities = manager.queryIntentActivities(
					queryIntent, 0);

			// Get the accepted client list.
			String acceptedClients = SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.acceptedClients", null);

			if (acceptedClients != null) {
				Logger.debug("Filter accepted clients."); //$NON-NLS-1$
				List<ResolveInfo> acceptedActivities = new ArrayList<ResolveInfo>();
				if (acceptedClients.length() > 0) {

					// Filter the activities so that only the accepted list
					// remains.
					String[] names = acceptedClients.split(","); //$NON-NLS-1$

					if (names.length > 0 && clientActivities != null) {

						for (ResolveInfo client : clientActivities) {
							for (String name : names) {
								if (name.trim().equals(client.activityInfo.packageName)) {
									Logger.debug("Accept client activity with package: " + client.activityInfo.packageName); //$NON-NLS-1$
									acceptedActivities.add(client);
									break;
								}
							}
						}
					}

				} else {
					// An empty accepted client list has been supplied.
					Logger.warn("Empty accepted clients list supplied. Native clients will be ignored."); //$NON-NLS-1$
				}

				clientActivities = acceptedActivities;
			}

			// The filtered list, not the full query result, is what ClientRegistry receives; this
			// happens before the array is returned to the caller.
			ClientRegistry.register(clientActivities);

			return clientActivities.toArray(new ResolveInfo[clientActivities.size()]);
		}
	}
}

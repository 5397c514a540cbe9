/*
 * Runs deregistration and SDK reset as a chain of background tasks that report once through an
 * IUafDeregistrationCallback. deregister needs an active SdkState and, unless a run is already
 * under way, starts ResetTask. ResetTask wipes local SDK state and, on a normal run, builds a
 * request from the stored key records. Its result picks the next step: sending that request
 * through UafDeregistrationOperation, followed by UnlockTask when built-in authenticators were
 * collected, or HardResetTask, which deletes all keys and crypto data. The inProgress flag and the
 * deregRequest and authenticators fields are shared by every task of one run.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.authenticator.ClientAuthenticatorBinding;
import com.qualevik.fido.client.sdk.authenticator.MidPreferenceStore;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.ados.DekStore;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.keys.KeyDao;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.otp.BundleSanitizer;
import com.qualevik.fido.client.sdk.otp.OtpPolicyStore;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorFactory;
import com.qualevik.sdk.crypto.CryptoSdk;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The tasks below extend the raw AsyncTask type, so doInBackground takes Object[] and returns an
 * Error that onPostExecute receives as Object and casts back; null there means success.
 */
@SuppressWarnings("rawtypes")
public class DeregistrationManager implements Deregistrar {
	
	/**
	 * Guards against overlapping runs: set before ResetTask starts and cleared on each path that
	 * ends a run, so a call made while it is true returns without ever invoking its callback.
	 */
	private boolean inProgress = false;
    /**
     * Built by buildDeregRequest on the background thread and read in ResetTask.handleResult; it
     * stays null on a hard reset or when no key record matched.
     */
    private String deregRequest;
    /**
     * Built-in SDK authenticators collected for the keys being deregistered; it stays null when
     * none are built in, which lets handleResult skip UnlockTask.
     */
    private List<Authenticator> authenticators;

    @Override
	public void deregisterAll(@NonNull IUafDeregistrationCallback callback) {
		
		deregister(null, null, true, callback);
		
	}

    @Override
    public void deregister(String facetId, String appId, @NonNull IUafDeregistrationCallback callback) {

        deregister(facetId, appId, false, callback);

    }

    public void deregister(String facetId, String appId, boolean hardReset, @NonNull IUafDeregistrationCallback callback) {

        // Checked before the in-progress guard, so this failure is reported even while another run
        // is active, and inProgress is left untouched.
        if (!SdkState.getInstance().isActive()) {
            callback.onUafDeregistrationFailed(Error.SDK_NOT_INITIALISED.getCode(), Error.SDK_NOT_INITIALISED.getMessage());
            return;
        }

        try {
    		if (!inProgress) {
    			
    			// Values from a previous run are cleared here because addAuthenticator only
    			// appends to an existing list and a hard reset never assigns deregRequest.
    			inProgress = true;
                deregRequest = null;
                authenticators = null;

    			new ResetTask(facetId, appId, hardReset, callback).execute();
	
    		}
            
		} catch (UafProcessingException e) {
			// Clearing the flag keeps a failed start from blocking every later call.
			inProgress = false;
			Logger.error("Deregistration failed. Error: [" + e.getError() + "]");
            callback.onUafDeregistrationFailed(e.getError().getCode(), e.getError().getMessage());
		} catch (Exception e) {
			inProgress = false;
			Logger.error("Exception thrown during deregistration");
			Logger.error(Logger.stackTraceToString(e));
            callback.onUafDeregistrationFailed(Error.UNEXPECTED_ERROR.getCode(), e.getLocalizedMessage());
		}

    }

    /**
     * Fills deregRequest from the stored key records: all of them on a hard reset, those from
     * findByAaid(facetId) when appId is null or empty, otherwise those from
     * findByAppIdAndUsername(facetId, appId). Only the two narrower branches also collect built-in
     * authenticators. For example, with appId "" each record from findByAaid adds one
     * DeregisterAuthenticator and makes one addAuthenticator call.
     */
    protected void buildDeregRequest(String facetId, String appId, boolean hardReset) {

        List<DeregisterAuthenticator> deregisterAuthenticators = new ArrayList<DeregisterAuthenticator>();

        KeyDao keyDao = SdkState.getInstance().getSettings();

        if(hardReset) {

            for(KeyRecord keyRecord : keyDao.findAll()) {
                DeregistrationRequests.addAuthenticator(deregisterAuthenticators, keyRecord.getAaid(), keyRecord.getKeyId());
            }

        } else if((appId == null) || (appId.isEmpty())) {

            for (KeyRecord keyRecord : keyDao.findByAaid(facetId)) {
                DeregistrationRequests.addAuthenticator(deregisterAuthenticators, keyRecord.getAaid(), keyRecord.getKeyId());
                addAuthenticator(keyRecord.getAaid());
            }

        } else {

            for (KeyRecord keyRecord : keyDao.findByAppIdAndUsername(facetId, appId)) {
                DeregistrationRequests.addAuthenticator(deregisterAuthenticators, keyRecord.getAaid(), keyRecord.getKeyId());
                addAuthenticator(keyRecord.getAaid());
            }

        }

        // With no matching keys there is no request; handleResult then reports success, or moves
        // on to HardResetTask on a hard reset, without calling UafDeregistrationOperation.
        if(deregisterAuthenticators.size() == 0) {

            deregRequest = null;

        } else {

            deregRequest = DeregistrationRequests.buildRequestForAppId(deregisterAuthenticators, facetId);

        }
    }

    /**
     * Adds one entry per call, so several key records with the same AAID add several entries;
     * authenticators that are not built in, or have no binding, are skipped.
     */
    protected void addAuthenticator(String aaid) {

        //Check if it is an internal authenticator
        if(AuthenticatorStore.getInstance().isBuiltIn(aaid)) {

            ClientAuthenticatorBinding binding = AuthenticatorStore.getInstance().getEntry(aaid);

            if(binding != null) {
                SdkAuthenticatorWrapper sdkAuthenticatorWrapper = (SdkAuthenticatorWrapper) binding.getAuthenticator();
                if (authenticators == null) {
                    authenticators = new ArrayList<>();
                }
                authenticators.add(sdkAuthenticatorWrapper.getSdkAuthenticator());
            }
        }
    }

    /**
     * Runs on UnlockTask's background thread after the deregistration request succeeded; only
     * STANDARD authenticators are unlocked, each with the decimal text of a fresh random long, and
     * the first exception stops the loop and propagates.
     */
    protected void unlockAuthenticators() throws Exception {

        if(authenticators != null) {

            SecureRandom random = new SecureRandom();

            for (Authenticator authenticator : authenticators) {

                if(authenticator.getType() == Authenticator.Type.STANDARD) {
                    authenticator.unlock(new Long(random.nextLong()).toString());
                }
            }
        }
    }

    /**
     * First stage of every run: clears local SDK state and, on a normal run, builds deregRequest;
     * handleResult, run on the main thread by onPostExecute, then chooses the next stage.
     */
    private class ResetTask extends AsyncTask {
		
        private final IUafDeregistrationCallback callback;
		private final String aaid;
		private final String keyId;
        private boolean hardReset;

		ResetTask(String aaid, String keyId, boolean hardReset, IUafDeregistrationCallback callback) {

            // Null or empty input falls back to the application's own facet ID, which then also
            // serves as the facet for the request and the record lookup.
            if((aaid == null) || (aaid.length() == 0)) {
                this.aaid = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
            } else {
                this.aaid = aaid;
            }

			this.keyId = keyId;
            this.hardReset = hardReset;
			this.callback = callback;

		}
		
		@Override
		protected Error doInBackground(Object[] params) {
			
			Logger.debug("Process reset");

			try {

                // These clearing steps run on hard and normal runs alike, before any request is
                // built; an exception from any of them skips the rest and yields an error result.
                DekStore.clearAll();

                //Clear all SDK parameters
                clearSdkParameters();

                //Clear any mids saved
                MidPreferenceStore.clearMids();

                //Clear ootp policies
                OtpPolicyStore.clear();

                // Called only on a normal run, so on a hard reset deregRequest stays null and the
                // hardReset branch inside buildDeregRequest is not reached from here.
                if(!hardReset) {

                    //Build de-registration request
                    buildDeregRequest(aaid, keyId, hardReset);
                }

				return null;

			} catch (UafProcessingException e) {

				Logger.error("Get dereg request failed. Error: [" + e.getError() + "]");
				return e.getError();

			} catch (Exception e) {
				
				Logger.error("Exception thrown during get dereg request");
				Logger.error(Logger.stackTraceToString(e));

	            return Error.UNEXPECTED_ERROR;

			}
			
		}

		@Override
		protected void onPostExecute(Object result) {

			handleResult((Error) result);

		}
		
		protected void clearSdkParameters() {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SdkState.getInstance().getContext());
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("com.qualevik.sdk.friendlyName");
            edit.remove("com.qualevik.sdk.deleteEnrollmentData");
			edit.remove("com.qualevik.sdk.location.updateTime");
			edit.remove("com.qualevik.sdk.supportNativeAuthenticators");
			edit.apply();

        }

		/**
		 * Routes to the next stage. Example: a normal run with two matching keys, one of them on a
		 * built-in authenticator, sends the request, then runs UnlockTask, then reports
		 * completion; with no matching keys it reports completion at once.
		 */
		protected void handleResult(Error error) {

			if(error != null) {

                // On a hard reset an error from the clearing steps does not stop the run; keys and
                // crypto data are still wiped.
                if(hardReset) {

                    Logger.warn("Hard Reset clear SDK parameters error: " + error + ". Continue anyway.");

                    new HardResetTask(callback).execute();

                } else {
                    inProgress = false;
                    callback.onUafDeregistrationFailed(error.getCode(), error.getMessage());
                }

			} else {

                if(deregRequest != null) {

                    UafDeregistrationOperation dereg = new UafDeregistrationOperation();

                    dereg.deregisterKey(deregRequest, new IUafDeregistrationCallback() {

                        @Override
                        public void onUafDeregistrationComplete() {

                            if(authenticators == null) {
                                inProgress = false;
                                Logger.debug("Reset completed successfully");
                                callback.onUafDeregistrationComplete();
                            } else {

                                new UnlockTask(callback).execute();
                            }
                        }

                        @Override
                        public void onUafDeregistrationFailed(int errorCode, String msg) {

                            inProgress = false;
                            Logger.debug("Reset failed");
                            callback.onUafDeregistrationFailed(errorCode, msg);
                        }
                    });

                } else {

                    if(hardReset) {

                        //Execute a hard reset
                        new HardResetTask(callback).execute();

                    } else {

                        inProgress = false;
                        callback.onUafDeregistrationComplete();
                    }
                }
			}
						
		}
		
		/**
		 * Cancelling any task ends the run: inProgress is cleared and the caller gets
		 * UNEXPECTED_ERROR.
		 */
		@Override
	    protected void onCancelled() {
	        
			inProgress = false;
			
			Logger.error("Unexpected cancellation of ResetTask");
            callback.onUafDeregistrationFailed(Error.UNEXPECTED_ERROR.getCode(), "Unexpected reset cancellation");

	    }
		
	}

    private class UnlockTask extends AsyncTask {

        private final IUafDeregistrationCallback callback;

        UnlockTask(IUafDeregistrationCallback callback) {

            this.callback = callback;
        }

        @Override
        protected Error doInBackground(Object[] params) {

            Logger.debug("Process unlock");

            try {

                unlockAuthenticators();

                return null;

            } catch (Exception e) {

                Logger.error("Exception thrown while unlocking authenticators");
                Logger.error(Logger.stackTraceToString(e));

                return Error.UNEXPECTED_ERROR;

            }

        }

        @Override
        protected void onPostExecute(Object result) {

            handleResult((Error) result);

        }

        protected void handleResult(Error error) {

            inProgress = false;

            if(error != null) {
                callback.onUafDeregistrationFailed(error.getCode(), error.getMessage());
            } else {
                Logger.debug("Reset completed successfully");
                callback.onUafDeregistrationComplete();
            }
        }

        @Override
        protected void onCancelled() {

            inProgress = false;

            Logger.error("Unexpected cancellation of UnlockTask");
            callback.onUafDeregistrationFailed(Error.UNEXPECTED_ERROR.getCode(), "Unexpected reset cancellation");

        }
    }

    /**
     * Last stage of a hard reset: removes every stored key from its key store, empties the key and
     * counter data, resets the supported authenticators and finally the crypto SDK.
     */
    private class HardResetTask extends AsyncTask {

        private final IUafDeregistrationCallback callback;

        HardResetTask(IUafDeregistrationCallback callback) {

            this.callback = callback;
        }

        @Override
        protected Error doInBackground(Object[] params) {

            Logger.debug("Process hard reset");

            try {

                BundleSanitizer.clear();

                KeyDao keyDao = SdkState.getInstance().getSettings();

                //Remove all key data
                for(KeyRecord keyRecord : keyDao.findAll()) {

                    // Records hold the UAF-encoded key ID; the key store is addressed by the
                    // decoded form.
                    String keyId = UafMessageUtils.uafDecodeKeyId(keyRecord.getKeyId());

                    try {

                        Logger.debug("Remove key with ID: " + keyRecord.getKeyId() + ", AAID: " + keyRecord.getAaid());
                        // Each key picks its own store from its record; a removal failure is
                        // logged and the loop continues, but a decoding failure above is not
                        // caught here and ends the task with UNEXPECTED_ERROR.
                        getKeyStore(keyRecord.getKeyStoreType()).removeKey(keyId);

                    } catch (Exception e) {
                        Logger.warn("Failed to remove key: " + keyId + " Error: " + e.getMessage());
                    }
                }

                Logger.debug("Clear keys table");
                // Cleared only after the loop, since the records supply the key IDs and store
                // types the loop needs.
                keyDao.clear();

                Logger.debug("Clear counters table");
                SdkState.getInstance().getListener().clear();

                Logger.debug("Remove authenticator data");
                AuthenticatorFactory.resetSupportedAuthenticators(SdkState.getInstance().getContext());

                return null;

            } catch (Exception e) {

                Logger.error("Exception thrown while performing hard reset");
                Logger.error(Logger.stackTraceToString(e));

                return Error.UNEXPECTED_ERROR;

            } finally {

                // Runs whether the body returned null or UNEXPECTED_ERROR, and its own failure is
                // only logged, so it never changes the result.
                try {
                    Logger.debug("Remove crypto data");
                    CryptoSdk.getInstance().reset(SdkState.getInstance().getContext());
                } catch(Exception e) {
                    Logger.warn("Failed to remove crypto data: " + e.getMessage());
                }

            }
        }

        @Override
        protected void onPostExecute(Object result) {

            handleResult((Error) result);

        }

        protected void handleResult(Error error) {

            // Cleared before the callback, so the caller may start a new run from inside it.
            inProgress = false;

            if(error != null) {
                Logger.debug("Hard Reset failed: " + error);
                callback.onUafDeregistrationFailed(error.getCode(), error.getMessage());
            } else {
                Logger.debug("Hard Reset completed successfully");
                callback.onUafDeregistrationComplete();
            }
        }

        @Override
        protected void onCancelled() {

            inProgress = false;

            Logger.error("Unexpected cancellation of HardResetTask");
            callback.onUafDeregistrationFailed(Error.UNEXPECTED_ERROR.getCode(), "Unexpected reset cancellation");

        }

        /**
         * A new key store is obtained for each key: a null type falls back to "Software", and the
         * bundle requests the EC algorithm with the given type as keyStoreOrder and
         * useSpecifiedKeyStore set.
         */
        protected SecureKeyStore getKeyStore(String keyStoreType) throws SecurityFactoryException {

            if(keyStoreType == null) {
                keyStoreType = "Software";
            }

            Bundle keyStoreConfig = new Bundle();
            keyStoreConfig.putString("key.property.algorithm", "EC");
            keyStoreConfig.putString("keyStoreOrder", keyStoreType);
            keyStoreConfig.putBoolean("useSpecifiedKeyStore", true);

            return SecureStorageFactory.getKeyStoreInstance(SdkState.getInstance().getContext(), keyStoreConfig);
        }

    }

}

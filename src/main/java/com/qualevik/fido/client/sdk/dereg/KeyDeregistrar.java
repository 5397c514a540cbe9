/*
 * Deletes locally stored keys named by a deregistration request, doing the work on an AsyncTask.
 * startDeregistration creates and runs a DeregisterTask. The task's background step deletes keys
 * entry by entry through KeyDeleter and turns any exception into an Error. onPostExecute then
 * reports through the callback, with onDeregistered for NO_ERROR and onError otherwise.
 * deregisterTask holds the running task and is cleared when it finishes or is cancelled.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.authenticator.ClientOperation;
import com.qualevik.fido.client.sdk.authenticator.DeregistrationOperation;
import com.qualevik.fido.client.sdk.authenticator.DeregistrationParams;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;

public class KeyDeregistrar extends DeregisterBase {

    private DeregisterTask deregisterTask;

    @Override
    public void startDeregistration(DeregistrationParams params, DeregistrationOperation.DeregistrationCallback callback) {
        deregisterTask = new DeregisterTask(params, callback);
        deregisterTask.execute();
    }

    @Override
    public void startOperation(int transactionId, String password, ClientOperation.ErrorCallback callback) {

    }

    @Override
    public void cancelAuthenticationUI() {

    }

    private class DeregisterTask extends AsyncTask<Void, Void, Error> {
        private DeregistrationParams request;
        private DeregistrationOperation.DeregistrationCallback callback;

        DeregisterTask(DeregistrationParams request, DeregistrationOperation.DeregistrationCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        @Override
        protected Error doInBackground(Void... params) {
            // Runs off the main thread and returns an Error instead of throwing, so onPostExecute
            // can report the outcome.
            return performDeregistration(params);
        }

        protected Error performDeregistration(Void[] params) {
            try {
                // An empty AAID deletes the app's keys across authenticators. An AAID unknown to
                // AuthenticatorStore is skipped silently. An empty key ID deletes all of the app's
                // keys for that AAID, and otherwise a single key is deleted. The first exception
                // stops the loop, and deletions already made stay done.
                for (DeregisterAuthenticator authenticator : request.request.authenticators) {
                    if (authenticator.aaid.equals("")) {
                        deleteAllKeysForApp(request, authenticator);
                    } else if (AuthenticatorStore.getInstance().getEntry(authenticator.aaid) != null) {
                        if (authenticator.keyID.equals("")) {
                            deleteAllKeys(request, authenticator);
                        } else {
                            deregisterKeys(request, authenticator);
                        }
                    }
                }
            } catch (UafProcessingException e) {
                Logger.error("Deregistration failed. Error: [" + e.getError() + "]");
                return e.getError();
            } catch (Throwable t) {
                Logger.error("Exception thrown while performing deregistration");
                Logger.error(Logger.stackTraceToString(t));
                return Error.UNEXPECTED_ERROR;
            }
            // Reached only after every entry was processed without an exception.
            return Error.NO_ERROR;
        }

        @Override
        protected void onPostExecute(Error error) {
            onResult(error);
        }

        protected void onResult(Error error) {
            deregisterTask = null;
            // Code 0 is treated as success.
            if(error.getCode() == 0) {
                callback.onDeregistered();
            } else {
                callback.onError(error);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task calls neither callback method.
            deregisterTask = null;
        }
    }

    /**
     * Deletes only if the key ID is among the records found for this AAID, using request.keyId as
     * the app ID. The policy is KEEP when other keys exist and COULD_DELETE when at most one does.
     * For example, 3 records give KEEP and 1 record gives COULD_DELETE.
     */
    private void deregisterKeys(DeregistrationParams request, DeregisterAuthenticator authenticator) throws Exception {
        KeyRecord[] keys = SdkState.getInstance().getSettings().findByAaidAndAppId(authenticator.aaid, request.keyId);
        boolean found = hasMatchingKey(authenticator, keys);
        if (found) {
            DeletionPolicy lastKey = DeletionPolicy.KEEP;
            if (keys.length <= 1) {
                lastKey = DeletionPolicy.COULD_DELETE;
            }
            KeyDeleter.deleteKey(authenticator.aaid, authenticator.keyID,
                    getAuthenticationName(keys, authenticator.keyID), lastKey);
        }
    }

    private boolean hasMatchingKey(DeregisterAuthenticator authenticator, KeyRecord[] keys) {
        boolean result = false;

        for (KeyRecord keyRecord : keys) {
            if (keyRecord.getKeyId().equals(authenticator.keyID)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Every record found is deleted with COULD_DELETE and its own keystore type.
     */
    private void deleteAllKeys(DeregistrationParams request, DeregisterAuthenticator authenticator) throws Exception {
        Logger.debug("Attempt to delete all keys associated with AAID: " + authenticator.aaid + " and App ID: " + request.keyId);

        // Delete all keys
        KeyRecord[] keys = SdkState.getInstance().getSettings().findByAaidAndAppId(authenticator.aaid, request.keyId);

        for (KeyRecord keyRecord : keys) {
            KeyDeleter.deleteKey(authenticator.aaid, keyRecord.getKeyId(), keyRecord.getKeyStoreType(), DeletionPolicy.COULD_DELETE);
        }
    }

    private void deleteAllKeysForApp(DeregistrationParams request, DeregisterAuthenticator authenticator) throws Exception {
        Logger.debug("Attempt to delete all keys on all authenticators mapped to appID: " + request.keyId);

        //Get the keys on all authenticators registered with the appID
        KeyRecord[] keys = SdkState.getInstance().getSettings().findByAaid(request.keyId);
        for (KeyRecord keyRecord : keys) {
            KeyDeleter.deleteKey(keyRecord.getAaid(), keyRecord.getKeyId(), keyRecord.getKeyStoreType(), DeletionPolicy.COULD_DELETE);
        }

    }

    /**
     * Returns the keystore type of the record whose key ID matches, or "Software" when none does.
     * In deregisterKeys a match is already assured by hasMatchingKey.
     */
    protected String getAuthenticationName(KeyRecord[] keys, String keyId) {
        String result = "Software";
        for (KeyRecord keyRecord : keys) {
            if (keyRecord.getKeyId().equals(keyId)) {
                result = keyRecord.getKeyStoreType();
                break;
            }
        }

        return result;
    }

}

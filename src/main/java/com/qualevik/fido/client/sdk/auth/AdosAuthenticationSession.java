/*
 * Runs an authentication with an ADoS authenticator, from the point its candidate keys are
 * filtered to the server's verdict. onKeysFiltered either signs straight away or asks the user to
 * pick an account, and that choice arrives in onChooseAccountComplete. Signing runs in
 * SendCaptureDataTask off the main thread, and the resulting one-assertion response is handed to
 * the client's onServerData. The server's result code then comes back through
 * onServerAuthenticateComplete, which terminates the authenticator, retries or recaptures. The
 * inherited candidateKeys list is shared along this path and must hold the chosen key first by the
 * time the task signs.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.AsyncTask;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.ados.DekStore;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.authenticator.AdosAuthenticator;
import com.qualevik.sdk.authenticator.Authenticator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class AdosAuthenticationSession extends AuthenticationFlow implements IServerDataAuthenticateCallback {

    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Running capture task, set each time signing starts and cleared when it finishes or is
     * cancelled.
     */
    private SendCaptureDataTask sendCaptureTask;

    /**
     * Returns the same AdosAuthenticator that startCurrentAuthentication looks up from the current
     * holder.
     */
    @Override
    protected Authenticator getSdkAuthenticator() {
        return startCurrentAuthentication();
    }

    /**
     * A null account means the user cancelled, and that case goes through reportError so the
     * authenticator is terminated first. Otherwise candidateKeys is narrowed to the chosen account
     * before signing, because SendCaptureDataTask signs with the first entry of that list.
     */
    @Override
    public void onChooseAccountComplete(AccountInfo account) {
        if (account == null) {
            Logger.error("User cancelled account selection");
            reportError(Error.USER_CANCELLED);
            return;
        }
        try {
            Logger.debug("User selected account: " + account.getUserName());
            candidateKeys = getContext().authManager.filterByAccount(candidateKeys, account);
            sendCaptureTask = new SendCaptureDataTask();
            sendCaptureTask.execute();
        } catch (UafProcessingException e) {
            Logger.error("Choose account complete failed. Error: [" + e.getError() + "]");
            getCallback().onError(wrapError(e.getError()));
        } catch (Exception e) {
            Logger.error("Choose account complete exception.");
            Logger.error(Logger.stackTraceToString(e));
            getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
        }
    }

    /**
     * Adds the decryption key to whatever bundle the base flow builds; an exception while loading
     * it propagates to the caller.
     */
    @Override
    protected Bundle buildAuthenticationBundle() throws Exception {
        Bundle bundle = super.buildAuthenticationBundle();
        putDecryptionKey(bundle);
        return bundle;
    }

    protected void putDecryptionKey(Bundle bundle) throws Exception {
        // When a decChain setting is present, add the dek to the authentication bundle
        if (SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.ados.decChain", null) != null) {
            bundle.putByteArray("dek", DekStore.loadDek());
        }
    }

    /**
     * Exactly one candidate key signs at once; zero or several keys ask the client to choose an
     * account, with this session as the callback that receives the choice.
     */
    @Override
    protected void onKeysFiltered() {
        Logger.debug("Authentication complete. ADoS capture data available.");
        if (candidateKeys.size() != 1) {
            getContext().client.chooseAccount(getContext().authManager.toAccountInfos(candidateKeys), this);
        } else {
            sendCaptureTask = new SendCaptureDataTask();
            sendCaptureTask.execute();
        }
    }

    @Override
    protected void reportError(Error error) {
        // Termination runs with no capture data and does nothing on completion. The callback is
        // told once: by terminateAuthenticator if terminate throws, otherwise here with the error.
        if (terminateAuthenticator(null, false, new Authenticator.TerminateCallback() {
            @Override
            public void onTerminateComplete() {
            }
        })) {
            getCallback().onError(error);
        }
    }

    @Override
    public void onServerAuthenticateComplete(String captureData, short resultCode) {
        // Each branch ends the attempt differently: success terminates with the capture data and
        // moves on, 1501 retries or recaptures, and 1493 and every other code terminate without
        // data and report an error only after termination completes.
        switch (resultCode) {
            case 1200:
                Logger.debug("ADoS authentication completed successfully.");
                // The capture data and true are passed to termination, and chooseAccountIfNeeded
                // runs only from its completion callback, so it never starts before the
                // authenticator has finished.
                terminateAuthenticator(captureData, true, new Authenticator.TerminateCallback() {
                    @Override
                    public void onTerminateComplete() {
                        chooseAccountIfNeeded();
                    }
                });
                break;
            case 1501:
                Logger.debug("ADoS authentication failed with a user auth failure.");
                Logger.debug("ADoS response: " + captureData);
                // The failure is recorded against the current authenticator first, so
                // isRetryAllowed sees this attempt; when a retry is allowed nothing more is done
                // here and the authenticator is left to try again.
                recordAttemptFailure(startCurrentAuthentication(), null);
                if (isRetryAllowed()) {
                    // Try again using this authenticator
                } else {
                    recapture(captureData);
                }
                break;
            case 1493:
                Logger.error("ADoS authentication failed because the authenticator is locked");
                terminateAuthenticator(null, false, new Authenticator.TerminateCallback() {
                    @Override
                    public void onTerminateComplete() {
                        getCallback().onError(wrapError(Error.USER_LOCKOUT));
                    }
                });
                break;
            default:
                Logger.error("ADoS authentication failed with error code: " + resultCode);
                terminateAuthenticator(null, false, new Authenticator.TerminateCallback() {
                    @Override
                    public void onTerminateComplete() {
                        getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
                    }
                });
                break;
        }
    }

    /**
     * Builds a callback bundle from the server's capture data for the current AAID and hands it to
     * the authenticator's onUserAuthenticationFailed; any exception goes straight to the callback
     * as UNEXPECTED_ERROR without terminating.
     */
    protected void recapture(String captureData) {
        try {
            Logger.debug("Attempt to recapture user data using ADoS authenticator with AAID: " + getAuthenticatorModel().getAaid());
            Bundle callbackData = SettingsHolder.getSettings().extractResponseBundle(captureData, getAuthenticatorModel().getAaid());
            startCurrentAuthentication().onUserAuthenticationFailed(callbackData);
        } catch (Exception e) {
            Logger.error("Exception thrown while attempting to perform recapture with AAID: " + getAuthenticatorModel().getAaid());
            Logger.error(Logger.stackTraceToString(e));
            getCallback().onError(wrapError(Error.UNEXPECTED_ERROR));
        }
    }

    /**
     * Only looks up the current holder's SDK authenticator; the cast throws ClassCastException if
     * that authenticator is not an AdosAuthenticator.
     */
    protected AdosAuthenticator startCurrentAuthentication() {
        return (AdosAuthenticator) getCurrentAuthenticatorHolder().binding.getAuthenticator().getSdkAuthenticator();
    }

    /**
     * Signs in doInBackground and delivers in onPostExecute, so onServerData and error reporting
     * run on the main thread, not the worker thread.
     */
    protected class SendCaptureDataTask extends AsyncTask<Void, String, Error> {

        @Override
        protected Error doInBackground(Void... params) {
            return sendCaptureData(params);
        }

        @Override
        protected void onPostExecute(Error error) {
            onSendCaptureResult(error);
        }

        protected Error sendCaptureData(Void... params) {
            try {
                // Signs with the first candidate key, decoding its key ID from UAF form; an empty
                // candidateKeys list throws IndexOutOfBoundsException here, which the Throwable
                // catch turns into UNEXPECTED_ERROR.
                CandidateAuthenticatorCallback signer = new AssertionSigner(
                        getContext().sessionId,
                        UafMessageUtils.uafDecodeKeyId(candidateKeys.get(0).getKeyId()),
                        candidateKeys.get(0).getKeyStoreType());

                // The signer is given only the current holder, whose assertion field
                // buildCaptureDataMessage reads afterwards.
                List<SignedAssertionHolder> holders = new ArrayList<>(1);
                holders.add(getCurrentAuthenticatorHolder());
                signer.onAuthenticatorsReady(holders);
                return Error.NO_ERROR;
            } catch (UafProcessingException e) {
                Logger.error("Send capture data task failed. Error: [" + e.getError() + "]");
                return e.getError();
            } catch (Throwable e) {
                Logger.error("Exception thrown during send capture data task.");
                Logger.error(Logger.stackTraceToString(e));
                return Error.UNEXPECTED_ERROR;
            }
        }

        /**
         * A code of 0 counts as success; any other error is wrapped and sent through reportError,
         * which terminates the authenticator before telling the callback.
         */
        protected void onSendCaptureResult(Error error) {
            sendCaptureTask = null;
            Logger.debug("Send Capture Data post execute");
            if (error.getCode() == 0) {
                deliverCaptureData();
            } else {
                Logger.error("Send capture data error. Code: " + error.getCode() + ". Message: " + error.getMessage());
                reportError(wrapError(error));
            }
        }

        /**
         * Passing this session to onServerData makes the server's answer arrive at
         * onServerAuthenticateComplete; a failure while building the message is reported through
         * reportError.
         */
        protected void deliverCaptureData() {
            try {
                String message = buildCaptureDataMessage();
                Logger.debug("**** CAPTURE DATA MESSAGE ****");
                Logger.debug(message);
                getContext().client.onServerData(message, AdosAuthenticationSession.this);
            } catch (Exception e) {
                Logger.error("Exception thrown while attempting to create capture data.");
                Logger.error(Logger.stackTraceToString(e));
                reportError(wrapError(Error.UNEXPECTED_ERROR));
            }
        }

        @Override
        protected void onCancelled() {
            sendCaptureTask = null;
        }

        /**
         * Serialises a one-element array, so the message is a JSON array such as [{...}] rather
         * than a single object; the session ID is passed as fcParams.
         */
        protected String buildCaptureDataMessage() throws Exception {
            Logger.debug("Create capture data message");

            AuthenticationResponse[] authResponses = new AuthenticationResponse[1];
            authResponses[0] = AuthenticationResponseBuilder.buildSingleAssertionResponse(
                    getContext().getCurrentMessage(), getContext().sessionId, getCurrentAuthenticatorHolder().assertion);

            return gson.toJson(authResponses);
        }

    }

}

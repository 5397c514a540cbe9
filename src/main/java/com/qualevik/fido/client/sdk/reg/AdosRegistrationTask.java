/*
 * Runs the capture-and-verify stage of registration with an ADoS authenticator after it reports
 * capture data. onRegisterComplete starts a background CaptureDataTask that processes the current
 * record. Back on the main thread, the task turns the record's assertion into a JSON registration
 * response and hands it to the session delegate, with this object as the callback. The server's
 * result then arrives in onServerAuthenticateComplete, which terminates and finalises, asks the
 * authenticator to recapture, or terminates and reports an error. captureTask holds the running
 * task and is cleared when the task finishes or is cancelled.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.AsyncTask;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.ClientAuthenticatorBinding;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.ados.DekStore;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.sdk.authenticator.AdosAuthenticator;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.Authenticator.TerminateCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class AdosRegistrationTask extends AuthenticatorRegistration implements IServerDataAuthenticateCallback {

    private CaptureDataTask captureTask;
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public AdosRegistrationTask() {
    }

    @Override
    protected Authenticator getCurrentSdkAuthenticator() {
        return this.registerCurrent();
    }

    @Override
    public void onRegisterComplete(Authenticator authenticator, String data) {
        Logger.debug("Registration complete. ADoS Capture data available.");
        // The reference is kept so that the task's completion and cancel handlers can clear it.
        this.captureTask = new AdosRegistrationTask.CaptureDataTask();
        this.captureTask.execute(new Void[0]);
    }

    @Override
    protected Bundle buildRegistrationOptions() throws Exception {
        Bundle options = super.buildRegistrationOptions();
        this.addDekToBundle(options);
        return options;
    }

    protected void addDekToBundle(Bundle options) throws Exception {
        // Without the decChain setting no DEK is loaded and the bundle keeps only the base
        // options; a failure in DekStore.loadDek propagates to the caller.
        if (SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.ados.decChain", null) != null) {
            byte[] dek = DekStore.loadDek();
            options.putByteArray("dek", dek);
        }

    }

    @Override
    public void onServerAuthenticateComplete(String serverResponse, short errorCode) {
        // 1200 terminates with cleanup and then finalises; 1493 terminates and reports
        // USER_LOCKOUT; 1501 leaves the authenticator running and asks it to recapture; any other
        // code terminates and reports UNEXPECTED_ERROR.
        switch (errorCode) {
            case 1200:
                Logger.debug("ADoS authentication completed successfully.");
                // Finalising starts only from the terminate callback, so it waits for the
                // authenticator to finish terminating; if terminate throws, terminateAuthenticator
                // reports UNEXPECTED_ERROR itself.
                this.terminateAuthenticator(serverResponse, true, new TerminateCallback() {
                    @Override
                    public void onTerminateComplete() {
                        AdosRegistrationTask.this.startFinalising();
                    }
                });
                break;
            case 1493:
                Logger.error("ADoS authentication failed because the authenticator is locked");
                this.terminateAuthenticator(null, false, new TerminateCallback() {
                    @Override
                    public void onTerminateComplete() {
                        AdosRegistrationTask.this.getListener().onError(AdosRegistrationTask.this.wrapError(com.qualevik.fido.client.sdk.core.Error.USER_LOCKOUT));
                    }
                });
                break;
            case 1501:
                Logger.debug("ADoS authentication failed with a user auth failure.");
                Logger.debug("ADoS response: " + serverResponse);
                this.recapture(serverResponse);
                break;
            default:
                Logger.error("ADoS authentication failed with error code: " + errorCode);
                this.terminateAuthenticator(null, false, new TerminateCallback() {
                    @Override
                    public void onTerminateComplete() {
                        AdosRegistrationTask.this.getListener().onError(AdosRegistrationTask.this.wrapError(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR));
                    }
                });
        }

    }

    @Override
    protected void reportError(Error error) {
        // The terminate callback does nothing. The listener is told once: by terminateAuthenticator
        // if terminate throws, otherwise here with the original error.
        if (this.terminateAuthenticator(null, false, new TerminateCallback() {
            @Override
            public void onTerminateComplete() {
            }
        })) {
            this.getListener().onError(error);
        }
    }

    /**
     * Returns true only when terminate returned without an exception. On an exception it reports
     * UNEXPECTED_ERROR to the listener itself and returns false, so callers must not report a
     * second error. The active authenticator is cleared first, before anything that can throw.
     */
    protected boolean terminateAuthenticator(String serverResponse, boolean cleanup, TerminateCallback callback) {
        boolean succeeded = false;
        Bundle authOptions = null;

        try {
            setActiveAuthenticator(null);
            // Options are extracted only when a server response is given; the error paths pass
            // null, so terminate gets a null bundle.
            if (serverResponse != null) {
                authOptions = SettingsHolder.getSettings().extractResponseBundle(serverResponse, this.getCurrentAuthenticator().getAaid());
            }

            AdosAuthenticator authenticator = this.registerCurrent();
            authenticator.terminate(cleanup, authOptions, callback);
            succeeded = true;
        } catch (Exception e) {
            Logger.error("Exception thrown while attempting to terminate ADOS authenticator with AAID: " + this.getCurrentAuthenticator().getAaid());
            Logger.error(Logger.stackTraceToString(e));
            this.getListener().onError(this.wrapError(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR));
        }

        return succeeded;
    }

    /**
     * Does not terminate: the options extracted from the server's reply go to the authenticator's
     * user-authentication-failed handler, and any exception is reported as UNEXPECTED_ERROR while
     * the authenticator is left as it is.
     */
    protected void recapture(String serverResponse) {
        try {
            Logger.debug("Attempt to recapture user data using ADoS authenticator with AAID: " + this.getCurrentAuthenticator().getAaid());
            Bundle options = SettingsHolder.getSettings().extractResponseBundle(serverResponse, this.getCurrentAuthenticator().getAaid());
            AdosAuthenticator authenticator = this.registerCurrent();
            authenticator.onUserAuthenticationFailed(options);
        } catch (Exception e) {
            Logger.error("Exception thrown while attempting to perform recapture with AAID: " + this.getCurrentAuthenticator().getAaid());
            Logger.error(Logger.stackTraceToString(e));
            this.getListener().onError(this.wrapError(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR));
        }

    }

    /**
     * Casts the authenticator from the current record's binding, so a non-ADoS authenticator in
     * that record causes a ClassCastException.
     */
    protected AdosAuthenticator registerCurrent() {
        ClientAuthenticatorBinding<SdkAuthenticatorWrapper> binding = this.getCurrentRecord().binding;
        return (AdosAuthenticator) binding.getAuthenticator().getSdkAuthenticator();
    }

    protected class CaptureDataTask extends AsyncTask<Void, Void, Error> {

        protected CaptureDataTask() {
        }

        @Override
        protected Error doInBackground(Void... params) {
            return this.sendCaptureData(params);
        }

        @Override
        protected void onPostExecute(Error result) {
            this.handleSendResult(result);
        }

        /**
         * Processes only the current record, in a one-element list, with a processor tied to the
         * session id. Every Throwable is turned into an Error, so the background thread never
         * throws and the post-execute step always gets a result.
         */
        protected Error sendCaptureData(Void... params) {
            Error result;
            try {
                RecordProcessor processor = new SignatureRecordProcessor(AdosRegistrationTask.this.getSession().sessionId);
                List records = new ArrayList(1);
                records.add(AdosRegistrationTask.this.getCurrentRecord());
                processor.processRecords(records);
                result = com.qualevik.fido.client.sdk.core.Error.NO_ERROR;
            } catch (UafProcessingException e) {
                Logger.error("Send capture data task failed. Error: [" + e.getError() + "]");
                result = e.getError();
            } catch (Throwable e) {
                Logger.error("Exception thrown during send capture data task.");
                Logger.error(Logger.stackTraceToString(e));
                result = com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR;
            }

            return result;
        }

        protected void handleSendResult(Error error) {
            AdosRegistrationTask.this.captureTask = null;
            Logger.debug("Send Capture Data post execute");
            // Code 0 means success; any other error goes through reportError, which terminates the
            // authenticator before telling the listener.
            if (error.getCode() == 0) {
                this.sendCaptureMessage();
            } else {
                Logger.error("Send capture data error. Code: " + error.getCode() + ". Message: " + error.getMessage());
                AdosRegistrationTask.this.reportError(AdosRegistrationTask.this.wrapError(error));
            }

        }

        protected void sendCaptureMessage() {
            try {
                String message = this.buildCaptureMessage();
                Logger.debug("**** CAPTURE DATA MESSAGE ****");
                Logger.debug(message);
                // Passing this outer object as the callback routes the server's result back into
                // onServerAuthenticateComplete.
                AdosRegistrationTask.this.getSession().delegate.onServerData(message, AdosRegistrationTask.this);
            } catch (Exception e) {
                Logger.error("Exception thrown while attempting to create capture data.");
                Logger.error(Logger.stackTraceToString(e));
                AdosRegistrationTask.this.reportError(AdosRegistrationTask.this.wrapError(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR));
            }

        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the
            // reference must be cleared here too.
            AdosRegistrationTask.this.captureTask = null;
        }

        protected String buildCaptureMessage() throws Exception {
            Logger.debug("Create capture data message");
            // One response is built from the session's current message, its session id and the
            // current record's assertion, then serialised as a one-element JSON array.
            RegistrationResponse regResponse = RegistrationResponseBuilder.buildSingleRegistrationResponse(AdosRegistrationTask.this.getSession().getCurrentMessage(), AdosRegistrationTask.this.getSession().sessionId, AdosRegistrationTask.this.getCurrentRecord().assertion);
            RegistrationResponse[] regResponses = new RegistrationResponse[]{regResponse};
            return AdosRegistrationTask.this.gson.toJson(regResponses);
        }
    }
}

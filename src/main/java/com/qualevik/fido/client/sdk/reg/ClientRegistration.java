/*
 * Registers every selected authenticator through one external UAF client in a single exchange, and
 * can undo that on abort. startRegistration builds one request per session message, all sharing a
 * policy built from the authenticator set, and hands them to an activity as JSON. The reply
 * arrives through onUafRegistrationComplete, and a background task binds the first response to all
 * entries and checks its final challenge against the session. An abort sends one deregistration
 * request listing every entry, but only once a response has been bound; before that it reports
 * completion at once.
 */
package com.qualevik.fido.client.sdk.reg;

import android.content.Intent;
import android.os.AsyncTask;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.ClientOperation;
import com.qualevik.fido.client.sdk.authenticator.IntentClient;
import com.qualevik.fido.client.sdk.authenticator.RegistrationOperation;
import com.qualevik.fido.client.sdk.authenticator.RegistrationRequestHolder;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.dereg.DeregistrationNotifier;
import com.qualevik.fido.client.sdk.dereg.UafClientDeregisterActivity;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.HandlerRegistry;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.matching.PolicyProcessor;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.uaf.intent.SessionData;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * For handling registrations with all the authenticators installed on a UAF client
 */
public class ClientRegistration extends RegistrationTaskBase<AuthenticatorWrapper> implements IExternalUafRegistrationCallback, IUafDeregistrationCallback {

    /**
     * An AsyncTask for finalising registration with a UAF client
     */
    protected class FinaliseClientRegistrationTask extends AsyncTask<Void, Void, Error> {

        /**
         * Raw JSON array of registration responses from the client.
         */
        private String responseJson;

        FinaliseClientRegistrationTask(String responseJson) {
            this.responseJson = responseJson;
        }

        @Override
        protected Error doInBackground(Void... params) {

            // Runs off the main thread and converts any failure into an Error, so onPostExecute
            // always gets a value. Anything that is not a UafProcessingException becomes
            // UNEXPECTED_ERROR.
            try {
                finaliseRegistration();
                return Error.NO_ERROR;
            } catch (UafProcessingException e) {
                Logger.error("Finalise registration failed. Error: [" + e.getError() + "]");
                return e.getError();
            } catch (Throwable e) {
                Logger.error("Exception thrown during finalise registration.");
                Logger.error(Logger.stackTraceToString(e));
                return Error.UNEXPECTED_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Error result) {
            onFinalised(result);
        }

        /**
         * On a zero code the listener receives all entries at once, since one exchange covered
         * every authenticator. Any other code is wrapped and reported.
         */
        protected void onFinalised(Error result) {

            finaliseTask = null;

            Logger.debug("Finalise Registration post execute");

            if (result.getCode() == 0) {
                getListener().onAuthenticatorsReady(getSession().currentStep, new AuthenticatorList<RegisteredAuthenticator>(getEntries()));
            } else {
                Logger.error("Finalise registration error. Code: " + result.getCode() + ". Message: " + result.getMessage());
                getListener().onError(wrapError(result));
            }
        }

        /**
         * onPostExecute is skipped for a cancelled AsyncTask, so the reference is also cleared
         * here.
         */
        @Override
        protected void onCancelled() {
            finaliseTask = null;
        }

        /**
         * Binds only the first response to every entry, then compares its final challenge with the
         * session. The flag is set before the comparison, so an abort still deregisters even when
         * the challenge check throws.
         */
        protected void finaliseRegistration() throws Exception
        {
            RegistrationResponse[] responses = gson.fromJson(responseJson, RegistrationResponse[].class);

            // process the response message
            RecordProcessor binder = new ClientRegistrationBinder(responses[0]);
            binder.processRecords(getEntries());

            clientRegistered = true;

            // If the session is already running, a different final challenge is a protocol error.
            // If it is not, this client's value is adopted. For example, a session not yet running
            // takes the returned fcParams as its session id and is marked running, so a later
            // differing value fails here.
            if (!getSession().sessionId.equals(responses[0].fcParams)) {
                if (getSession().isRunning) {
                    Logger.error("External clients returned different final challenges. FC1: "+getSession().sessionId+", FC2: "+responses[0].fcParams);
                    Logger.debug("External clients use different fcParams");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                } else {
                    getSession().sessionId = responses[0].fcParams;
                    getSession().isRunning = true;
                }
            }

        }
    }

    /**
     * Pending finalise task, or null once it has finished or been cancelled.
     */
    protected FinaliseClientRegistrationTask finaliseTask;

    /**
     * HTML escaping is off, so characters such as <, >, & and = are written literally rather than
     * as Unicode escapes.
     */
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * True once a client response has been bound to the entries; it decides whether an abort has
     * anything to deregister.
     */
    private boolean clientRegistered;

    /**
     * Receives the abort outcome, where a null error means the abort finished.
     */
    private ClientOperation.ErrorCallback callback;


    /**
     * Constructor
     */
    public ClientRegistration()
    {
        clientRegistered = false;
    }

    /**
     * Start the registration process
     *
     * @param authenticators Set of authenticators for registration
     * @param requestHolder  holds required UAF registration message
     * @param callback       callback for registration completion
     */
    @Override
    public void startRegistration(AuthenticatorSet authenticators, RegistrationRequestHolder requestHolder, final RegistrationOperation.RegistrationCallback callback) {

        super.startRegistration(authenticators, requestHolder, callback);

        // A single request to the client covers all authenticators in the set.
        registerWithClient();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startOperation(int operation, String uafMessage, ClientOperation.ErrorCallback callback) {

        // Otherwise nothing was registered yet, and completion is reported at once with a null
        // error. Here, one deregistration request covers every entry, and a failure while building
        // or sending it is reported as UNEXPECTED_ERROR.
        if (clientRegistered) {
            this.callback = callback;
            try {
                List<DeregisterAuthenticator> list = buildDeregistrationList();
                sendDeregistrationRequest(list);
            } catch (Exception e) {
                Logger.error("Failed to abort registration with client: " + e.getMessage());
                Logger.error(Logger.stackTraceToString(e));
                callback.onError(Error.UNEXPECTED_ERROR);
            }
        } else {
            callback.onError(null);
        }
    }

    @Override
    public void onUafRegistrationComplete(String responseJson) {
        Logger.debug("UAF registration on external UAF client succeeded.");
        // Stores the raw response under this client's id before finalising.
        SessionData.getInstance().put(getManager().getId(), responseJson);
        startFinalise(responseJson);
    }

    /**
     * Starts the background bind of the client response; its onFinalised reports the result.
     */
    protected void startFinalise(String responseJson)
    {
        finaliseTask = new FinaliseClientRegistrationTask(responseJson);
        finaliseTask.execute();
    }

    @Override
    public void onUafRegistrationFailed(Error error) {
        Logger.error("UAF registration on external UAF client failed. Code: " + error.getCode() + ", Message: " + error.getMessage());
        // The failure is reported for the whole set and carries an authenticator only when one
        // AAID was requested.
        getListener().onError(wrapError(error));
    }

    /**
     * Used internally for aborting an operation.
     */
    @Override
    public void onUafDeregistrationComplete() {
        // One request covered every entry, so a single success ends the abort.
        callback.onError(null);
    }

    /**
     * Used internally for aborting an operation.
     */
    @Override
    public void onUafDeregistrationFailed(int errorCode, String errorMessage) {
        Logger.error("UAF deregistration on external UAF clients failed. Code: " + errorCode + ", Message: " + errorMessage);
        callback.onError(new Error(errorCode, errorMessage));
    }

    protected Error wrapError(Error error)
    {
        // With exactly one AAID, the error carries that authenticator from the store. With
        // several, no single authenticator is attached and the error is returned unchanged.
        return getAaids().length == 1 ? new Error(error, AuthenticatorStore.getInstance().getAuthenticator(getAaids()[0])) : error;
    }

    /**
     * Every failure here, including processing errors, is wrapped and reported to the listener,
     * and no request is sent.
     */
    private void registerWithClient()
    {
        try {
            RegistrationRequest[] requests = buildRequests();
            sendRegistrationRequest(requests);
        } catch (UafProcessingException e) {
            Logger.error("Registration request processing failed. Error: [" + e.getError() + "]");
            getListener().onError(wrapError(e.getError()));
        } catch (Exception e) {
            Logger.error("Exception thrown while attempting to perform registration: " + getAuthenticatorSet().toString());
            Logger.error(Logger.stackTraceToString(e));
            getListener().onError(wrapError(Error.UNEXPECTED_ERROR));
        }
    }


    /**
     * Builds one request for the external client from each session message. The header object is
     * shared with the session message rather than copied, so setting its version and extensions
     * also changes the session's own header. In non-strict mode the version comes from the
     * client's discovery data, and the absence of a common version fails with UNSUPPORTED_VERSION.
     * Every request gets the same policy, built from the chosen authenticator set.
     */
    protected RegistrationRequest[] buildRequests()
    {
        RegistrationRequest[] sessionRequests = getSession().messages;
        RegistrationRequest[] requests = new RegistrationRequest[sessionRequests.length];

        for (int i=0; i<sessionRequests.length; i++) {
            RegistrationRequest request = new RegistrationRequest();

            request.header = sessionRequests[i].header;

            // Select the correct UPV that is supplied to external clients
            if (!UafIntents.isStrictUpvEnabled()) {
                request.header.upv = UafIntents.selectUafVersion(((IntentClient) getManager()).getDiscoveryData());
                if (request.header.upv == null) {
                    // There is a mismatch between the version supported by the
                    // authenticator and the version supplied in the message
                    throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
                }
            }

            // Extensions pass through the registered handlers; the input is read from the same
            // header object that receives the result.
            request.header.exts = HandlerRegistry.getHandlers().processExtensions(sessionRequests[i].header.exts);

            request.challenge = sessionRequests[i].challenge;
            request.username = sessionRequests[i].username;

            request.policy = PolicyProcessor.buildPolicy(getAuthenticatorSet());

            requests[i] = request;
        }

        return requests;
    }

    protected void sendRegistrationRequest(RegistrationRequest[] requests) {

        Logger.debug("Send registration request message to external UAF client: "+getManager().getId());

        String requestStr = gson.toJson(requests);

        Logger.debug("Registration request message: " + requestStr);

        // Pointing the dispatcher at this object first lets the client's reply reach the
        // registration callbacks.
        RegistrationCallbackDispatcher.getInstance().setCallback(this);

        // Create intent to start response activity
        Intent intent = new Intent(SdkState.getInstance().getContext(), UafClientRegisterActivity.class);

        // Intent extras
        intent.putExtra(UafClientRegisterActivity.EXTRA_REGISTRATION_REQUEST, requestStr);
        intent.putExtra(UafClientRegisterActivity.EXTRA_UAF_CLIENT_IDENTIFIER, getManager().getId());

        // We are starting from a non-activity context so we must add this flag
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SdkState.getInstance().getContext().startActivity(intent);
    }

    /**
     * Builds one item per entry, pairing the authenticator's AAID with its key handle encoded as a
     * UAF key ID.
     */
    protected List<DeregisterAuthenticator> buildDeregistrationList() {
        List<DeregisterAuthenticator> list = new ArrayList<DeregisterAuthenticator>();
        for (RegisteredAuthenticator entry : getEntries()) {
            DeregisterAuthenticator da = new DeregisterAuthenticator();
            da.aaid = entry.binding.getAuthenticator().getAuthenticator().getAaid();
            da.keyID = UafMessageUtils.uafEncodeKeyId(entry.keyHandle);
            list.add(da);
        }
        return list;
    }

    protected void sendDeregistrationRequest(List<DeregisterAuthenticator> list) {

        String deregistrationJson = buildDeregistrationJson(list);

        Logger.debug("Send deregistration request message to external UAF client with ID: "+getManager().getId());

        Logger.debug("Deregistration request message: " + deregistrationJson);

        // Registered with the notifier before the activity starts, so the deregistration result
        // can reach this object's callbacks.
        DeregistrationNotifier.getInstance().setCallback(this);

        // Create intent to start response activity
        Intent intent = new Intent(SdkState.getInstance().getContext(), UafClientDeregisterActivity.class);

        // Intent extras
        intent.putExtra(UafClientDeregisterActivity.EXTRA_DEREGISTRATION_REQUEST, deregistrationJson);

        // The activity takes an array of client ids, and only this client is targeted.
        String[] identifiers = {getManager().getId()};
        intent.putExtra(UafClientDeregisterActivity.EXTRA_UAF_CLIENT_IDENTIFIERS, identifiers);

        // We are starting from a non-activity context so we must add this flag
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        SdkState.getInstance().getContext().startActivity(intent);
    }

    /**
     * Builds a deregistration message from the current registration message's app ID and server
     * data. It uses that message's version in strict mode and the client's discovery data
     * otherwise. The result is serialised as a JSON array holding one request.
     */
    protected String buildDeregistrationJson(List<DeregisterAuthenticator> list) {
        DeregistrationRequest request = new DeregistrationRequest();

        RegistrationRequest registrationRequest = getSession().getCurrentMessage();

        // Header
        request.header = new OperationHeader();
        request.header.appID = registrationRequest.header.appID;
        request.header.serverData = registrationRequest.header.serverData;
        if (UafIntents.isStrictUpvEnabled()) {
            request.header.upv = registrationRequest.header.upv;
        } else {
            request.header.upv = UafIntents.selectUafVersion(((IntentClient) getManager()).getDiscoveryData());
        }
        request.header.op = Operation.Dereg;

        DeregisterAuthenticator[] deregisterList = list.toArray(new DeregisterAuthenticator[list.size()]);
        request.authenticators = deregisterList;

        DeregistrationRequest[] deregistrationRequest = {request};

        return gson.toJson(deregistrationRequest);
    }
}

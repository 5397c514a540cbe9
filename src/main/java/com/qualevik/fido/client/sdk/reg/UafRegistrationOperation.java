/*
 * Runs a UAF registration by validating the request, checking it on a background AsyncTask,
 * selecting matching authenticators, and then handing the session to a registration starter that
 * drives the authenticators and reports back. Both register overloads wrap the caller's callback
 * in a CallbackDelegate and share startRegistration; they differ only in the async flag. The busy
 * flag, the RegistrationRequestHolder session, and the current task and starter are shared across
 * these steps.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.AsyncTask;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.auth.RetryCounter;
import com.qualevik.fido.client.sdk.authenticator.CallbackDelegate;
import com.qualevik.fido.client.sdk.authenticator.RegistrationRequestHolder;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.matching.AuthenticatorSelector;
import com.qualevik.fido.client.sdk.matching.PolicyMatches;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.uaf.intent.SessionData;
import com.qualevik.fido.client.sdk.uaf.asm.SessionStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UafRegistrationOperation implements IUafCancellableClientOperation, RegistrationCancellable {

    private RegistrationTask task;
    private RegistrationRequestHolder session;
    private RegistrationStarter operation;
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Set just before the task starts and cleared when the task is cancelled or fails, or when the
     * starter reports completion, failure or cancellation; while it is set, new register calls
     * return without any callback.
     */
    private boolean busy = false;

    public UafRegistrationOperation() {
    }

    @Override
    public void register(String registrationRequest, Bundle options, IUafRegistrationExCallback registrationCallback) {
        // A null callback is rejected by throwing, since every failure path reports through it.
        if(registrationCallback==null) {
            throw new NullPointerException("registrationCallback is null");
        }
        startRegistration(registrationRequest, options, new CallbackDelegate(registrationCallback), true);
    }

    @Override
    public void register(String registrationRequest, Bundle options, IUafRegistrationCallback registrationCallback) {
        if(registrationCallback==null) {
            throw new NullPointerException("registrationCallback is null");
        }
        startRegistration(registrationRequest, options, new CallbackDelegate(registrationCallback), false);
    }

    private void startRegistration(String registrationRequest, Bundle options, CallbackDelegate delegate, boolean async) {
        Logger.debug("**********************");
        Logger.debug("SDK UAF REGISTER START");
        Logger.debug("**********************");

        if(!busy) {
            Logger.debug("Async task not running, go ahead...");

            // A null request is reported as UNEXPECTED_ERROR through the delegate, and an inactive
            // SDK is reported as SDK_NOT_INITIALISED; in both cases no task is created.
            if (!validateRequest(registrationRequest, delegate)) {
                return;
            } else if (!SdkState.getInstance().isActive()) {
                delegate.onUafRegistrationFailed(Error.SDK_NOT_INITIALISED);
                return;
            } else {
                // The session is reset before the task is built because the task's background work
                // writes the parsed messages, user id and challenge into it, and busy is set
                // before execute so an immediate second call cannot start another task.
                prepareSession(delegate, async);
                task = new RegistrationTask(registrationRequest, options);
                busy = true;
                task.execute();
            }
        } else {
            Logger.debug("Async task running, do nothing.");
        }
    }

    /**
     * Drops the previous task and starter and clears the shared SessionData and SessionStore
     * singletons, so nothing from an earlier registration carries into this one; the async flag is
     * kept in session.isComplete for the starter.
     */
    private void prepareSession(CallbackDelegate delegate, boolean async) {
        task = null;
        operation = null;
        session = new RegistrationRequestHolder();
        session.delegate = delegate;
        session.isComplete = async;
        session.callback = new RetryCounter();
        SessionData.getInstance().clear();
        SessionStore.getInstance().clear();
    }

    private boolean validateRequest(String registrationRequest, CallbackDelegate delegate) {
        if (registrationRequest == null) {
            Logger.error("authenticationRequest is null");
            delegate.onUafRegistrationFailed(Error.UNEXPECTED_ERROR);
            return false;
        }
        return true;
    }

    @Override
    public void cancelAuthenticationUI() {
        // The starter exists only after the background checks succeed, so a cancel before that
        // point has no effect.
        if (operation != null) {
            operation.cancelAuthenticationUI();
        }
    }

    /**
     * doInBackground runs off the main thread and returns an Error, and onPostExecute then
     * receives it on the main thread.
     */
    private class RegistrationTask extends AsyncTask<Void, Void, Error> {
        private final String requestJson;
        private final Bundle options;
        private PolicyMatches authSession;

        RegistrationTask(String registration, Bundle options) {
            this.requestJson = registration;
            this.options = options;
        }

        @Override
        protected Error doInBackground(Void... params) {
            return runRegistrationChecks(params);
        }

        /**
         * Failures become an Error value rather than an exception: a UafProcessingException
         * carries its own code and any other Throwable becomes UNEXPECTED_ERROR, so onPostExecute
         * always receives a result.
         */
        protected Error runRegistrationChecks(Void... voids) {
            com.qualevik.fido.client.sdk.matching.AuthenticatorSelector authenticatorSelector =
                    SdkState.getInstance().getSession();
            Error result = Error.NO_ERROR;
            UafProtocolMessageBase[] parsedRequests = null;

            Logger.debug("Register: " + requestJson);

            try {
                // parse and validate registration request
                parsedRequests = UafMessageUtils.validateUafMessage(requestJson, UafMessageUtils.OpDirection.Request, Operation.Reg, true);
                // Exactly one message is accepted; for example, an array holding two registration
                // messages fails here with PROTOCOL_ERROR.
                if (parsedRequests.length != 1) {
                    Logger.error("Invalid number of UAF messages in the request.");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                // The array cast succeeds only if the returned array's runtime type is
                // RegistrationRequest[], not merely if its elements are registration requests.
                session.messages = (RegistrationRequest[]) parsedRequests;
                session.messageIndex = UafMessageUtils.getMostPreferredMessageIndex(session.messages);
                session.extras = options;
                RegistrationRequest request = (RegistrationRequest) session.getCurrentMessage();

                UafMessageUtils.processOneShotMessage(request);

                SettingsHolder.initialize(request.header.exts);

                // A non-empty appID in the header is used as the user id, and a null or empty one
                // falls back to the facet id of the app context.
                if((request.header.appID != null) && (request.header.appID.length() != 0)){
                    session.userId = request.header.appID;
                } else {
                    session.userId = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
                }

                session.sessionId = UafMessageUtils.createFinalChallenge(session.userId, request.challenge, gson);

                // Candidates come from all known authenticators matched against the request policy
                // and are then narrowed by filterResponse; an empty match list ends the task with
                // NO_SUITABLE_AUTHENTICATOR.
                authSession = authenticatorSelector.selectAuthenticators(AuthenticatorStore.getInstance().getAuthenticators(), request.policy, session.userId, null, null);

                // Filter the result based on the registration request.
                authSession = authenticatorSelector.filterResponse(authSession, request);

                if (authSession.getMatches().length == 0) {
                    Logger.error("No suitable authenticators found.");
                    throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
                }
            } catch (UafProcessingException exception) {
                Logger.error("Registration failed. Error: [" + exception.getError() + "]");
                result = exception.getError();
            } catch (Throwable t) {
                Logger.error("Exception thrown during registration");
                Logger.error(Logger.stackTraceToString(t));
                result = Error.UNEXPECTED_ERROR;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Error result) {
            onRegistrationResult(result);
        }

        /**
         * The retry counter is checked before the result, so an attempt count of zero reports
         * USER_LOCKED_ON_SERVER even when the checks succeeded; a result code of 0 moves on to the
         * starter, and any other code is passed to the caller unchanged.
         */
        protected void onRegistrationResult(Error result) {
            task = null;
            Logger.debug("Registration filter authenticators post execute");
            if (session.callback.getAttemptCount() == 0) {
                Logger.error("The user account is locked or suspended on the server");
                busy = false;
                session.delegate.onUafRegistrationFailed(Error.USER_LOCKED_ON_SERVER);
            } else if (result.getCode() == 0) {
                startAuthentication();
            } else {
                Logger.error("Filter authenticators error. Code: " + result.getCode() +
                        ". Message: " + result.getMessage());
                busy = false;
                session.delegate.onUafRegistrationFailed(result);
            }
        }

        /**
         * busy stays set while the starter runs, and each of the three listener outcomes clears
         * it; cancellation clears it without telling the caller's delegate.
         */
        private void startAuthentication() {
            operation = RegistrationOperationFactory.create();
            operation.startRegistration(session, authSession, new RegistrationListener() {
                @Override
                public void onUafRegistrationComplete(String uafRecord) {
                    busy = false;
                    session.delegate.onUafRegistrationComplete(uafRecord);
                }

                @Override
                public void onUafRegistrationFailed(Error error) {
                    busy = false;
                    session.delegate.onUafRegistrationFailed(error);
                }

                @Override
                public void onRegistrationCancelled() {
                    busy = false;
                }
            });
        }

        /**
         * Cancelling the task clears busy and the task reference without calling the delegate, so
         * the caller gets no result for that request.
         */
        @Override
        protected void onCancelled() {
            busy = false;
            task = null;
        }
    }
}

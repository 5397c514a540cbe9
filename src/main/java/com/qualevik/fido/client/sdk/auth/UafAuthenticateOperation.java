/*
 * Runs a UAF authentication. It validates the request, checks SDK state, and resets the shared
 * request context. An AsyncTask then parses the message, derives the app id and final challenge,
 * and selects matching authenticators. On the main thread the task either reports the error or
 * hands off to an operation from AuthenticatorChoiceFactory, whose listener relays results to the
 * caller. The busy flag spans the whole run and rejects overlapping starts. authContext is shared
 * state filled by the start call and the background task, and read by the flow listener.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.AsyncTask;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationCallbackDelegate;
import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.BackupAuthenticatorInfo;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationExCallback;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.matching.AuthenticatorSelector;
import com.qualevik.fido.client.sdk.matching.PolicyMatches;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.uaf.intent.SessionData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UafAuthenticateOperation implements AuthenticationStarter, IUafCancellableClientOperation {

    private Gson gson;

    /**
     * True from task launch until the error path, cancellation or a flow listener clears it.
     * Starts made while it is true are dropped without any callback.
     */
    private boolean busy;
    private AuthenticateTask authTask;
    /**
     * Replaced on every accepted start; the task and the listener both read and write it.
     */
    private AuthenticationRequestParams authContext;
    /**
     * Set only once the authenticator flow begins; used by cancelAuthenticationUI.
     */
    private CancellableAuthenticationOperation currentOperation;

    public UafAuthenticateOperation() {

        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();

        busy = false;
    }

    @Override
    public void startAuthentication(final String request, final Bundle extras, final IFidoSdk.AuthenticatorFilter filter, final IUafAuthenticationExCallback callback) throws NullPointerException {

        if (null == callback) {

            // Thrown synchronously, before the busy check, so even a rejected start fails fast on
            // a null callback.
            throw new NullPointerException("authenticationCallback is null");
        }

        // Both extended-callback overloads enable passcode fallback; the
        // IUafAuthenticationCallback overload passes false.
        startAuthentication(request, extras, filter, new AuthenticationCallbackDelegate(callback), true);
    }

    @Override
    public void startAuthentication(final String request, final Bundle extras, final IFidoSdk.AuthenticatorFilter filter, final AuthenticationCallback callback) throws NullPointerException {

        if (null == callback) {

            throw new NullPointerException("authenticationCallback is null");
        }

        startAuthentication(request, extras, filter, new AuthenticationCallbackDelegate(callback), true);
    }

    @Override
    public void startAuthentication(final String request, final Bundle extras, final IFidoSdk.AuthenticatorFilter filter, final IUafAuthenticationCallback callback) throws NullPointerException {

        if (null == callback) {

            throw new NullPointerException("authenticationCallback is null");
        }

        startAuthentication(request, extras, filter, new AuthenticationCallbackDelegate(callback), false);
    }

    private void startAuthentication(final String request, final Bundle extras, final IFidoSdk.AuthenticatorFilter filter, AuthenticationCallbackDelegate callbackDelegate, boolean enablePasscodeFallback) {

        Logger.debug("**************************");
        Logger.debug("SDK UAF AUTHENTICATE START");
        Logger.debug("**************************");

        // Check that we are not already running
        if (busy) {

            // A second start while busy returns silently; its callback is never invoked.
            Logger.debug("Async task running, do nothing.");

            return;
        }

        Logger.debug("Async task not running, go ahead...");

        // Validation and SDK-state failures are reported through the callback and leave busy
        // false, so the caller can retry.
        if (!validateRequest(request, callbackDelegate)) {

            return;
        }

        SdkState sdkState = SdkState.getInstance();

        if (!sdkState.isActive()) {

            callbackDelegate.onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error.SDK_NOT_INITIALISED );

            return;
        }

        // Initialising after the checks keeps the previous context intact when a start is
        // rejected.
        initContext(callbackDelegate, enablePasscodeFallback);

        authTask = new AuthenticateTask(request, extras, filter);

        // Set before execute so a start arriving while the task runs is rejected.
        busy = true;

        authTask.execute();
    }

    /**
     * Builds a fresh context with a new RetryCounter and AuthAccountManager. The fallback flag
     * goes into isComplete. Session data from any earlier run is also cleared.
     */
    private void initContext(AuthenticationCallbackDelegate callbackDelegate, boolean enablePasscodeFallback) {

        authTask = null;
        authContext = new AuthenticationRequestParams();
        authContext.client = callbackDelegate;
        authContext.authManager = new AuthAccountManager();
        authContext.callback = new RetryCounter();
        authContext.isComplete = enablePasscodeFallback;

        SessionData.getInstance().clear();
    }

    /**
     * Only rejects null; an empty or malformed string passes here and fails later in message
     * validation.
     */
    private boolean validateRequest(String request, AuthenticationCallbackDelegate callbackDelegate) {

        if (request == null) {
            Logger.error("authenticationRequest is null");
            callbackDelegate.onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR);
            return false;
        }
        return true;
    }

    @Override
    public void cancelAuthenticationUI() {
        // Does nothing until startAuthenticationFlow has created an operation.
        if (currentOperation != null) {
            currentOperation.cancelAuthenticationUI();
        }
    }

    /**
     * Does parsing and authenticator selection off the main thread and returns an Error, NO_ERROR
     * on success. Its result and the matches it stores in authResult are consumed in
     * finishAuthentication on the main thread.
     */
    private class AuthenticateTask extends AsyncTask<Void, Void, Error> {

        private final String request;
        private final IFidoSdk.AuthenticatorFilter filter;
        private final Bundle extras;
        private PolicyMatches authResult;

        AuthenticateTask(String request, Bundle extras, IFidoSdk.AuthenticatorFilter filter) {

            this.request = request;
            this.filter = filter;
            this.extras = extras;
        }

        @Override
        protected Error doInBackground(Void... params) {

            Error error;
            // The session object supplies the authenticator selection and filtering logic.
            AuthenticatorSelector selector = SdkState.getInstance().getSession();

            Logger.debug("Authentication: " + request);

            try {

                UafProtocolMessageBase[] authRequests = UafMessageUtils.validateUafMessage(request, UafMessageUtils.OpDirection.Request,
                                                        Operation.Auth, true);

                // we only support single AReqs
                if (authRequests.length != 1) {

                    // Exactly one message is accepted; for example a request array of two messages
                    // yields PROTOCOL_ERROR.
                    Logger.error("Invalid number of UAF messages in the request.");
                    throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.PROTOCOL_ERROR);
                }

                // The cast relies on validation returning an AuthenticationRequest array for
                // Operation.Auth. Otherwise the ClassCastException surfaces as UNEXPECTED_ERROR.
                authContext.messages = (AuthenticationRequest[])authRequests;
                authContext.messageIndex = UafMessageUtils.getMostPreferredMessageIndex(authContext.messages);
                authContext.extras = extras;

                AuthenticationRequest curRequest = (AuthenticationRequest)authContext.getCurrentMessage();

                // Processed before the extensions are loaded into the settings, so the settings
                // below reflect this message.
                UafMessageUtils.processOneShotMessage(curRequest);

                // add any extensions from the message to the settings repository
                SettingsHolder.initialize(curRequest.header.exts);

                // figure out facet id or appID to use and calculate final challenge
                if (curRequest.header.appID == null || curRequest.header.appID.length() == 0) {

                    // no appID in the header, use the facet id instead
                    authContext.userId = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
                } else {

                    // Only a non-empty appID is used as is. Null or empty falls back to the
                    // calling app's facet id just above.
                    authContext.userId = curRequest.header.appID;
                }

                // The final challenge is derived from the chosen id and the server challenge, so
                // the id must be settled first.
                authContext.sessionId = UafMessageUtils.createFinalChallenge(authContext.userId, curRequest.challenge, gson);

                // Candidates are first matched against the policy and caller filter, then narrowed
                // against the request itself.
                authResult = selector.selectAuthenticators(AuthenticatorStore.getInstance().getAuthenticators(),
                        curRequest.policy, authContext.userId, filter, null);

                authResult = selector.filterResponse(authResult, curRequest);

                // if we can't find a matching authenticator, abort the FIDO authentication
                if (authResult.getMatches().length == 0) {

                    // An empty match list ends the run with NO_SUITABLE_AUTHENTICATOR instead of
                    // starting any UI.
                    Logger.error("No suitable authenticators found.");
                    throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.NO_SUITABLE_AUTHENTICATOR);
                }

                error = com.qualevik.fido.client.sdk.core.Error.NO_ERROR;

            } catch (UafProcessingException e) {

                // Protocol-level failures keep their own error code.
                Logger.error("Authentication failed. Error: [" + e.getError() + "]");

                error = e.getError();

            } catch (Throwable t) {
                // Anything else, including casts and null dereferences, becomes UNEXPECTED_ERROR
                // so the callback always receives an error value.
                Logger.error("Exception thrown during authentication");
                Logger.error(Logger.stackTraceToString(t));

                error = com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR;
            }

            return error;
        }

        @Override
        protected void onPostExecute(final Error error) {

            // Runs on the main thread, so UI work in the flow is safe from here.
            finishAuthentication(error);
        }

        @Override
        protected void onCancelled() {

            // Cancellation clears state without notifying the caller.
            busy = false;
            authTask = null;
        }

        /**
         * Checks the retry count before success or failure is known, so the lock warning can fire
         * even when selection failed. This first call also loads the count from settings.
         */
        protected void finishAuthentication(Error error) {

            authTask = null;

            Logger.debug("Authentication filter authenticators post execute");

            // one retry remaining, warn the user
            if (authContext.callback.getAttemptCount() == 1) {

                final AuthenticationRequestParams params = authContext;

                params.client.onUserLockWarning();
            }

            // Code 0 is treated as success, the same value NO_ERROR is assigned in doInBackground.
            if (error.getCode() == 0) {

                startAuthenticationFlow();
            } else {

                Logger.error("Filter authenticators error. Code: " + error.getCode() + ". Message: " + error.getMessage());

                // Cleared before the callback so the caller may start a new authentication from
                // inside onUafAuthenticationFailed.
                busy = false;

                authContext.client.onUafAuthenticationFailed(error);
            }
        }

        /**
         * busy stays true here; only the listener callbacks below release it.
         */
        private void startAuthenticationFlow() {

            // The factory picks the operation type from the current request. It is stored so
            // cancelAuthenticationUI can reach it.
            currentOperation = AuthenticatorChoiceFactory.create((AuthenticationRequest) authContext.getCurrentMessage());

            currentOperation.authenticate(authContext, this.authResult,

                    new AuthenticationListener2() {

                        @Override
                        public void onAuthenticationFinished() {

                            // Ends the run without a result callback to the client.
                            UafAuthenticateOperation.this.busy = false;
                        }

                        @Override
                        public void onUafAuthenticationComplete(String authenticationResponse) {

                            UafAuthenticateOperation.this.busy = false;

                            UafAuthenticateOperation.this.authContext.client.onUafAuthenticationComplete(authenticationResponse);
                        }

                        @Override
                        public void onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error error) {

                            UafAuthenticateOperation.this.busy = false;

                            // A backup-authenticator choice arrives as an error code, but it is
                            // passed to the client as a choice, not a failure.
                            if (error.getCode() == com.qualevik.fido.client.sdk.core.Error.BACKUP_AUTHENTICATOR_CHOSEN.getCode()) {

                                BackupAuthenticatorInfo backupAuthenticator = new BackupAuthenticatorInfo();
                                backupAuthenticator.setAuthenticator(error.getAuthenticator());

                                UafAuthenticateOperation.this.authContext.client.onChooseBackupAuthenticator(backupAuthenticator);

                            } else {

                                UafAuthenticateOperation.this.authContext.client.onUafAuthenticationFailed(error);
                            }
                        }

                        @Override
                        public void onAuthenticationAttemptFailed(Authenticator discoveryData, Bundle attemptData) {

                            // A single failed attempt leaves busy set, because the flow continues
                            // with further attempts.
                            UafAuthenticateOperation.this.authContext.client.onAuthenticationAttemptFailed(discoveryData, attemptData);
                        }

                        @Override
                        public void onUserLockWarning() {

                            // Forwards lock warnings raised during the flow, separate from the one
                            // sent at the end of selection.
                            UafAuthenticateOperation.this.authContext.client.onUserLockWarning();
                        }
                    }
            );
        }
    }
}

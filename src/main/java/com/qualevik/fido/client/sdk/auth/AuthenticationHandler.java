package com.qualevik.fido.client.sdk.auth;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationOperation;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.ClientAuthenticatorBinding;
import com.qualevik.fido.client.sdk.authenticator.ClientRegistry;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ExceptionListener;
import com.qualevik.fido.client.sdk.extension.HandlerRegistry;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.matching.PolicyMatches;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.AuthenticationPagedUIAuthenticator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the authentication process based on the given policies and operation mode.
 */
class AuthenticationHandler implements CancellableAuthenticationOperation, AuthenticationOperation.AuthenticationUiCallback, IChooseAuthenticatorCallback {
    
    /** 
     * Authentication callback. 
     */
    protected AuthenticationListener2 callback;
    
    /**
     * Authentication request parameters.
     */
    protected AuthenticationRequestParams session;
    
    /**
     * Policy matching results.
     */
    protected PolicyMatches policies;
    
    /** 
     * JSON (de)serializer. 
     */
    protected Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Flag to indicate that SDK extensions have been processed.
     */
    private boolean extensionsDone;

    /**
     * Indicates when authentication is in progress and hence cancellation is possible.
     */
    private boolean inProgress;

    /**
     * Indicates that cancellation is requested.
     */
    private volatile boolean cancelRequested;

    /**
     * Authenticators chosen for the current authentication.
     */
    private Authenticator[] authenticators;

    /**
     * UafClient to restore after alternate UAF Client has been tried.
     */
    private UafClient initialManager;

    /**
     * List of UAF Clients that can be used to perform authentication (alernate client).
     */
    private List<UafClient> alternativeManagers;

    /**
     * Index of UAF client currently being used.
     */
    private int managerIndex;

    /**
     * Cancel authentication.
     */
    @Override
    public void cancelAuthenticationUI() {
        // A cancel before authenticator sets exist is dropped rather than recorded. While a set is
        // running, the cancel goes to its client. Between sets it is recorded, and
        // proceedAuthentication acts on it before starting the next set.
        Logger.debug("Cancel request received");
        if (session == null || session.authenticatorSets == null) {
            return;
        }
        UafClient client = session.getCurrentAuthenticatorSet().getManager();
        if (client != null) {
            if (inProgress) {
                Logger.debug("Authentication in progress, cancel it.");
                client.cancelAuthenticationUI();
            } else {
                Logger.debug("Authentication not in progress, log cancel request.");
                cancelRequested = true;
            }
        }
    }

    /**
     * Authenticate user using the given request.
     * 
     * @param params Authentication request parameters 
     * @param policies Policy matching results
     * @param callback Operation callback interface
     */
    @Override
    public void authenticate(AuthenticationRequestParams params, PolicyMatches policies, AuthenticationListener2 callback) {
        // Every failure from starting authentication reaches the callback. UafProcessingException
        // keeps its own error; anything else becomes UNEXPECTED_ERROR.
        try {
            this.session = params;
            this.callback = callback;
            this.policies = policies;
            startAuthentication();
        } catch (UafProcessingException e) {
            Logger.error("Authentication failed. Error: [" + e.getError() + "]");
            callback.onUafAuthenticationFailed(e.getError());
        } catch (Throwable e) {
            Logger.error("Exception thrown during registration");
            Logger.error(Logger.stackTraceToString(e));
            callback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * With exactly one matching set and no forced choice, authentication starts directly.
     * Otherwise the client chooses, and the result returns through onChooseAuthenticatorComplete
     * or onChooseAuthenticatorFailed.
     */
    protected void startAuthentication() {
        // If only one authenticator set is left after policy filtering and
        // authenticator choice has not been set to always allow, we do not ask which
        // path to take. Otherwise we do.
        if ((policies.getAuthenticatorsByMatch().length == 1) && !isAuthenticatorChoiceAlwaysAllowed()) {
            Logger.debug("Policy filtering resulted in one authentication set.");
            processAuthenticators(policies.getAuthenticatorsByMatch()[0]);
        } else {
            Logger.debug(policies.getAuthenticatorsByMatch().length + " authenticator set(s) found. Return choice to RP app.");
            session.client.chooseAuthenticator(policies.getAuthenticatorsByMatch(), this);
        }
    }

    protected boolean isAuthenticatorChoiceAlwaysAllowed() {
        // Boolean.parseBoolean treats any value other than "true" (ignoring case) as false. The
        // default is false.
        return Boolean.parseBoolean(SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.alwaysAllowAuthenticatorChoice", "false"));
    }

    @Override
    public void onChooseAuthenticatorComplete(Authenticator[] authenticators) {
        // A null array means the user cancelled the choice.
        if (authenticators == null) {
            Logger.error("User cancelled authenticator selection");
            callback.onUafAuthenticationFailed(Error.USER_CANCELLED);
        } else {
            // A non-null choice must hold at least one authenticator, because element 0 is read.
            Logger.debug("User selected authenticator with AAID: " + authenticators[0].getAaid());
            processAuthenticators(authenticators);
        }
    }

    @Override
    public void onChooseAuthenticatorComplete(Authenticator[][] authenticators) {
        // This handler only supports single-page choice; the paged variant always throws.
        throw new UnsupportedOperationException("This operation must only be called in paged UI mode.");
    }

    @Override
    public void onChooseAuthenticatorFailed(String errorMsg) {
        // A null message becomes "", so the log line and the Error always get a string.
        errorMsg = (errorMsg == null) ? "" : errorMsg;
        Logger.error("Unexpected error choosing authenticators. Message: " + errorMsg);
        callback.onUafAuthenticationFailed(new Error(Error.UNEXPECTED_ERROR.getCode(), errorMsg));
    }

    @Override
    public void onPagedAuthenticatorReady(int index, AuthenticationPagedUIAuthenticator authenticator) {
        // Paged UI is not used by this handler
    }

    /**
     * Called once per finished authenticator set. The index argument is not used; progress is
     * tracked by session.currentSetIndex.
     */
    @Override
    public void onAuthenticatorsReady(int index, AuthenticatorList<SignedAssertionHolder> authenticatorList) {
        try {
            // Record the authenticator set results and progress through sets
            inProgress = false;
            // The list is added before the index advances, so authenticatorLists stays in set
            // order for buildResponse.
            session.authenticatorLists.add(authenticatorList);
            session.currentSetIndex++;

            // If there are more authenticator sets to process
            if (session.currentSetIndex < session.authenticatorSets.size()) {
                proceedAuthentication();
            } else {
                // The extension handlers are invoked only once
                // regardless of number of authenticator sets
                if (!extensionsDone) {
                    // The extensions may not have run yet if no embedded or ADoS set came first.
                    // They are generated now, once, and completion follows in the listener.
                    HandlerRegistry.getHandlers().onRequest(session, new ExceptionListener() {
                        @Override
                        public void onError(Exception e) {
                            if (e != null) {
                                Logger.error("Exception thrown while generating SDK extensions.");
                                Logger.error(Logger.stackTraceToString(e));
                                AuthenticationHandler.this.onError(Error.UNEXPECTED_ERROR);
                            } else {
                                extensionsDone = true;
                                AuthenticationHandler.this.completeAuthentication();
                            }
                        }
                    });
                } else {
                    // Extra extensions are added only when extensions were already generated and
                    // the session has a requestId.
                    if (session.requestId != null) {
                        HandlerRegistry.getHandlers().onResult(session);
                    }
                    // Generate response and return to the callback
                    completeAuthentication();
                }
            }
        } catch (final Exception e) {
            // Any exception here goes through onError, so it can still trigger a retry with
            // another client.
            Logger.error("Exception thrown while attempting to complete authentication.");
            Logger.error(Logger.stackTraceToString(e));
            onError(Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    public void onError(Error error) {
        // Cleared so that a cancel arriving now is recorded rather than forwarded to a client.
        inProgress = false;
        
        // On retry, the session is reset and the same authenticators run again from the start, now
        // bound to the next client.
        if (tryNextManager(error)) {
            Logger.debug("Re-authenticate now...");
            session.reset();
            processAuthenticators(authenticators);
        } else {
            // When no client is left to try, the authenticator's binding is restored to the client
            // it had before the retries.
            if (initialManager != null) {
                Logger.debug("Reset authenticator to initial auth manager & return error.");
                ClientAuthenticatorBinding entry = AuthenticatorStore.getInstance().getEntryFor(error.getAuthenticator());
                entry.setClient(initialManager);
                AuthenticatorStore.getInstance().addEntry(entry);
            }

            Logger.debug("***************************");
            Logger.debug("SDK UAF AUTHENTICATE FAILED");
            Logger.debug("***************************");
            callback.onUafAuthenticationFailed(error);
        }
    }

    /**
     * Forwards the lock warning to the callback. No handler state changes.
     */
    @Override
    public void onDone() {
        Logger.debug("*****************************");
        Logger.debug("ONE ATTEMPT UNTIL USER LOCKED");
        Logger.debug("*****************************");
        callback.onUserLockWarning();    	
    }

    /**
     * Only logs and forwards the failed attempt; no handler state changes.
     */
    @Override
    public void onAttemptFailed(Authenticator which, Bundle parcel) {
        Logger.debug("***********************************");
        Logger.debug("SDK UAF AUTHENTICATE FAILED ATTEMPT");
        Logger.debug("***********************************");
        Logger.debug("AAID: " + which.getAaid() + ", Params: " + parcel);
        callback.onAuthenticationAttemptFailed(which, parcel);
    }

    /**
     * If an error has occurred that might be due to native authenticator binding,
     * we see if we can try moving the binding which caused the error to the next
     * alternative client that can handle it.
     * 
     * @param error The error returned by the authentication
     * @return True if the binding was moved to another client and authentication can be retried
     */
    protected boolean tryNextManager(Error error) {
        // Retries only for AUTHENTICATOR_ACCESS_DENIED on an authenticator that is not built in.
        // The first call records the original client and builds the alternatives; later calls
        // advance the index. Each true result rebinds the authenticator in the store. With two
        // alternatives, successive calls return true, true, then false. The list and index persist
        // for the life of this handler.
        Logger.debug("Native auth binding problem?");
        if (error != null && error.getAuthenticator() != null && (!AuthenticatorStore.getInstance().isBuiltInFor(error.getAuthenticator()))
                && error.getCode() == Error.AUTHENTICATOR_ACCESS_DENIED.getCode()) {            
            ClientAuthenticatorBinding entry = AuthenticatorStore.getInstance().getEntryFor(error.getAuthenticator());
            if (alternativeManagers == null) {
                Logger.debug("Initial Manager: " + entry.getClient().getId());
                initialManager = entry.getClient();
                alternativeManagers = buildAlternativeManagers(entry, initialManager);
                managerIndex = 0;
            } else {
                Logger.debug("Next Manager...");
                managerIndex++;                                
            }
            if (managerIndex < alternativeManagers.size()) {
                Logger.debug("Maybe. Try Manager: " + alternativeManagers.get(managerIndex).getId());
                entry.setClient(alternativeManagers.get(managerIndex));
                AuthenticatorStore.getInstance().addEntry(entry);
                return true;
            }
        }
        Logger.debug("No.");
        return false;
    }

    /**
     * Build list of alternative UAF clients that can be used to perform authentication.
     * 
     * @param initialEntry The binding of the authenticator that failed
     * @param initalManager The client the authenticator was bound to
     * @return List of alternative UAF clients that can be used to perform authentication
     */
    protected List<UafClient> buildAlternativeManagers(ClientAuthenticatorBinding initialEntry, UafClient initalManager) {
        // Only clients that know the AAID and differ in type from the original client are tried,
        // so a client of the same type is never tried.
        final List<UafClient> alternativeManagers = new ArrayList<UafClient>();
        for (UafClient manager: ClientRegistry.getInstance().getClients()) {
            if (manager.getAuthenticator(initialEntry.getAuthenticator().getAuthenticator().getAaid()) != null) {
                if (manager.getType() != initalManager.getType()) {
                    Logger.debug("Alternative Manager: " + manager.getId());
                    alternativeManagers.add(manager);
                }
            }
        }
        return alternativeManagers;
    }

    private void processAuthenticators(Authenticator[] authenticators) {
        // The authenticators are kept so onError can rerun them with another client. The order
        // matters: sets must exist before recording keys, and keys must be recorded before any set
        // starts, because key filtering throws until the manager is initialised.
        try {
            // Determine whether or not the chosen authenticators satisfy the authentication policy
            this.authenticators = authenticators;
            UafMessageUtils.validateAuthenticatorSet(authenticators, policies.getAuthenticatorsByMatch());

            // Group authenticators into sets by type
            AuthenticatorSet.OperationType operationType;
            // A missing or empty transaction array selects the non-transaction operation.
            if (((AuthenticationRequest) session.getCurrentMessage()).transaction == null
                    || ((AuthenticationRequest) session.getCurrentMessage()).transaction.length <= 0) {
                operationType = AuthenticatorSet.OperationType.NonTransactionOperation;
            } else {
                operationType = AuthenticatorSet.OperationType.TransactionOperation;
            }

            // Create parameter holder for authentication session and set the operation type
            session.authenticatorSets = AuthenticatorSet.createAuthenticatorSets(authenticators, operationType);
            // One result list per set is expected, so the capacity matches the number of sets.
            session.authenticatorLists = new ArrayList<AuthenticatorList<SignedAssertionHolder>>(session.authenticatorSets.size());

            // Record the accounts available to the chosen authenticator sets
            session.authManager.recordAuthenticationKeys(session.authenticatorSets, session.userId);

            // Set current authenticator set to start of path
            session.counter = policies.findIndex(authenticators);

            // Ensure that ADoS authenticators can only be used with a compatibility call
            validateAdosAuthenticators(session);

            // Start the user authentication process
            proceedAuthentication();
        } catch (final UafProcessingException e) {
            // A setup failure is reported directly to the callback, without the client retry done
            // in onError.
            Logger.error("Exception thrown while attempting to initialise authentication. Error: [" + e.getError() + "]");
            callback.onUafAuthenticationFailed(e.getError());
        } catch (final Exception e) {
            Logger.error("Exception thrown while attempting to initialise authentication.");
            Logger.error(Logger.stackTraceToString(e));
            callback.onUafAuthenticationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * ADoS sets require the complete form of the request (isComplete); otherwise
     * ADOS_COMPATIBILITY_ERROR is thrown.
     */
    protected void validateAdosAuthenticators(AuthenticationRequestParams response) {
        for (AuthenticatorSet set: response.authenticatorSets) {
            if (set.getManager().getType() == UafClient.ClientType.ADoS) {
                if (!response.isComplete) {
                    // The manager's first authenticator is read only for the log message.
                    Authenticator authenticator = set.getManager().getAuthenticators()[0].getAuthenticator().getAuthenticator();
                    Logger.error("Attempted to authenticate an ADoS authenticator, '" + authenticator.getTitle() + "' (AAID: " + authenticator.getAaid() + ")," +
                                 " using the deprecated version of IFidoSdk.authenticate.");
                    throw new UafProcessingException(Error.ADOS_COMPATIBILITY_ERROR);
                }
            }
        }
    }

    /**
     * Before the first embedded or ADoS set, SDK extensions are generated asynchronously, and this
     * method re-enters once they are done. After that, a pending cancel ends the flow; otherwise
     * the current set starts.
     */
    private void proceedAuthentication() {
        // Decide how to proceed depending on the type of authenticator that will perform the operation
        UafClient.ClientType clientType = session.getCurrentAuthenticatorSet().getManager().getType();
        if (!extensionsDone && (clientType == UafClient.ClientType.Embedded || clientType == UafClient.ClientType.ADoS)) {
            // Generate the SDK extensions before the first embedded or ADoS authenticator runs
            HandlerRegistry.getHandlers().onRequest(session, new ExceptionListener() {
                @Override
                public void onError(final Exception e) {
                    if (e != null) {
                        Logger.error("Exception thrown while generating SDK extensions.");
                        Logger.error(Logger.stackTraceToString(e));
                        AuthenticationHandler.this.onError(Error.UNEXPECTED_ERROR);
                    } else {
                        extensionsDone = true;                            
                        proceedAuthentication();
                    }
                }
            });
        } else {
            // A cancel recorded between sets is reported as USER_CANCELLED through onError.
            if (cancelRequested) {
                Logger.debug("Process pending cancel request. Return user cancel.");
                onError(Error.USER_CANCELLED);
            } else {
                session.getCurrentAuthenticatorSet().getManager().startAuthentication(session.getCurrentAuthenticatorSet(), session, this);
                // From here, a cancel is forwarded to the running client instead of being
                // recorded.
                inProgress = true;
            }
        }
    }

    protected void completeAuthentication() {
        String responseText = buildResponse();

        Logger.debug(responseText);
        Logger.debug("*****************************");
        Logger.debug("SDK UAF AUTHENTICATE COMPLETE");
        Logger.debug("*****************************");

        callback.onUafAuthenticationComplete(responseText);
    }

    /**
     * Assertions are flattened in set order, then item order, into a single response message.
     */
    protected String buildResponse() {
        Logger.debug("Create authentication response message");

        List<AuthenticatorSignAssertion> assertions = new ArrayList<AuthenticatorSignAssertion>();
        for (AuthenticatorList<SignedAssertionHolder> set: session.authenticatorLists) {
            for (SignedAssertionHolder item: set.getItems()) {
                assertions.add(item.assertion);
            }
        }
        AuthenticationResponse[] messages = new AuthenticationResponse[] {
                AuthenticationResponseBuilder.buildAuthenticationResponse(session.getCurrentMessage(), session.sessionId, assertions)};
        return gson.toJson(messages);
    }
}

package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.ClientOperation;
import com.qualevik.fido.client.sdk.authenticator.RegistrationOperation;
import com.qualevik.fido.client.sdk.authenticator.RegistrationRequestHolder;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ExceptionListener;
import com.qualevik.fido.client.sdk.extension.HandlerRegistry;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.matching.PolicyMatches;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.RegistrationPagedUIAuthenticator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manage the registration operation.
 */
class RegistrationProcessor implements RegistrationOperation.RegistrationCallback, IChooseAuthenticatorCallback, RegistrationStarter {

    protected RegistrationRequestHolder registrationContext;
    protected RegistrationListener callback;
    protected PolicyMatches policy;
    private boolean extensionsGenerated;
    private Error error;
    private int authenticatorIndex;
    private boolean authenticatorInUse;
    /**
     * This is volatile so that a cancel recorded on another thread is seen when runAuthenticator
     * next checks it.
     */
    private volatile boolean cancelRequested;

    /**
     * Gson object used to convert the response to a JSON string
     */
    protected Gson gson;

    RegistrationProcessor(){
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    /**
     * @hide
     */
    @Override
    public void cancelAuthenticationUI() {

        Logger.debug("Cancel request received");

        // A cancel goes to the manager only while a set is running. Otherwise it is recorded and
        // acted on the next time runAuthenticator runs.
        if (registrationContext != null && registrationContext.authenticatorSets != null) {
            UafClient manager = registrationContext.getCurrentAuthenticatorSet().getManager();

            if (manager != null) {
                if (authenticatorInUse) {
                    Logger.debug("Registration in progress, cancel it.");
                    manager.cancelAuthenticationUI();
                }
                else {
                    Logger.debug("Authenticator not in use, log cancel request.");
                    cancelRequested = true;
                }
            }
        }
    }

    /**
     * Populate the registration context and start the request.
     * @param registrationContext The context for this registration operation
     * @param policy The result of the policy filter.
     * @param callback The callback to notify on completion.
     */
    @Override
    public void startRegistration(RegistrationRequestHolder registrationContext, PolicyMatches policy, RegistrationListener callback){

        try {
            // The fields are set before proceed because the callbacks it triggers read them.
            this.registrationContext = registrationContext;
            this.callback = callback;
            this.policy = policy;

            proceed();
        } catch (UafProcessingException ufpe) {
            Logger.error("Registration failed. Error: [" + ufpe.getError() + "]");
            callback.onUafRegistrationFailed(ufpe.getError());
        } catch (Throwable t) {
            Logger.error("Exception thrown during registration");
            Logger.error(Logger.stackTraceToString(t));
            callback.onUafRegistrationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * Process the registration operation.
     * This method either initiates registration if there is a single match from the filtering
     * or provides the user with a choice of authentication options if there is multiple matches.
     */
    protected void proceed() {

        // Any match count other than one, including zero, goes to the chooser. The setting can
        // force the chooser even when there is a single match.
        if (policy.getMatches().length == 1 && !shouldAlwaysAllowChoice()) {
            // If only 1 option then proceed silently
            Logger.debug("Policy filtering resulted in one authentication set.");
            registerWithAuthenticators(policy.getAuthenticatorsByMatch()[0]);
        }
        else {
            Logger.debug(policy.getMatches().length + " authenticator set(s) found. Return choice to RP app.");

            // If multiple options perform the callback to get the user to make a choice
            registrationContext.delegate.chooseAuthenticator(policy.getAuthenticatorsByMatch(), this);
        }
    }

    /**
     * Should a choice of authenticators always be allowed, even if only 1 match is found by the policy filter.
     * @return True if the choice should always be offered.
     */
    protected boolean shouldAlwaysAllowChoice() {
        // parseBoolean enables this only for "true" in any case; a missing or different value
        // means false.
        return Boolean.parseBoolean(SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.alwaysAllowAuthenticatorChoice", "false"));
    }

    /**
     * Callback when the user has chosen an authenticator set.
     * @param authSet The chosen authenticators.
     */
    @Override
    public void onChooseAuthenticatorComplete(Authenticator[] authSet) {
        // A null selection means the user cancelled the choice.
        if (authSet == null) {
            Logger.error("User cancelled authenticator selection");
            callback.onUafRegistrationFailed(Error.USER_CANCELLED);
        }
        else {
            Logger.debug("User selected an authentication set.");
            registerWithAuthenticators(authSet);
        }
    }

    /**
     * Callback if the user made a paged choice. Throws UnsupportedOperationException in normal operation.
     * Only called in paged mode.
     * @param selections The result of the choice of authenticators.
     */
    @Override
    public void onChooseAuthenticatorComplete(Authenticator[][] selections) {

        throw new UnsupportedOperationException("This operation must only be called in paged UI mode.");
    }

    /**
     * Callback if there is a system error when creating a choice of authentication options.
     * @param error The error
     */
    @Override
    public void onChooseAuthenticatorFailed(String error) {

        // A null message is replaced so that the log line and the Error don't contain "null".
        if (error == null) {
            error = "";
        }

        Logger.error("Unexpected error choosing authenticators. Message: " + error);

        callback.onUafRegistrationFailed(new Error(Error.UNEXPECTED_ERROR.getCode(), error));
    }

    /**
     * Callback when a set of authenticators has completed registration.
     * @param setId The authenticator set id.
     * @param authenticatorList The registered authenticators of the set.
     */
    @Override
    public void onAuthenticatorsReady(int setId, AuthenticatorList<RegisteredAuthenticator> authenticatorList) {

         try {
             // This is cleared first so that a cancel arriving now is recorded instead of being
             // forwarded to a finished manager.
             authenticatorInUse = false;

             registrationContext.authenticatorLists.add(authenticatorList);
             // The index is advanced before the comparison; once it equals the number of sets, all
             // sets are done.
             registrationContext.currentSetIndex++;

             // If no Embedded or ADoS set triggered extension generation, it runs once here after
             // the last set, before the response is built.
             if (registrationContext.currentSetIndex < registrationContext.authenticatorSets.size()) {

                 // additional set of authenticators to process
                 runAuthenticator();
             } else if (!extensionsGenerated) {

                 // all sets of authenticators processed but no response extension data generated
                 HandlerRegistry.getHandlers().onRequest(registrationContext, new ExceptionListener() {
                     @Override
                     public void onError(Exception e) {
                         if (e != null) {
                             Logger.error("Exception thrown while generating SDK extensions.");
                             Logger.error(Logger.stackTraceToString(e));
                             RegistrationProcessor.this.onError(Error.UNEXPECTED_ERROR);
                         }
                         else {
                             extensionsGenerated = true;
                             completeRegistration();
                         }
                     }
                 });
             } else {

                 // all sets of authenticators processed and response extension data generated
                 completeRegistration();
             }
         } catch (Exception e) {
            Logger.error("Exception thrown while attempting to complete registration.");
            Logger.error(Logger.stackTraceToString(e));
            onError(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * Notifier that the registration failed.
     * @param error The error object.
     */
    @Override
    public void onError(Error error) {
        // authenticatorIndex is reset so the abort walk starts at the first set.
        authenticatorInUse = false;
        this.error = error;
        authenticatorIndex = 0;
        abortRegistration();
    }

    /**
     * Abort registration.
     */
    protected void abortRegistration() {

        // Each set from 0 through currentSetIndex is told of the error in turn. A failure to abort
        // one set is logged and does not stop the walk, and the callback fires once after the last
        // set.
        final AuthenticatorSet set = registrationContext.authenticatorSets.get(authenticatorIndex);

        set.getManager().startOperation(error.getCode(), error.getMessage(), new ClientOperation.ErrorCallback() {
            @Override
            public void onError(Error error) {

                // Log any errors if possible but try and proceed with all in the set
                if (error != null) {
                    Logger.error("Failed to abort registration: " + set.toString() + "with error code: " + error.getCode() + " and message: " + error.getMessage());
                }

                // notify callback
                authenticatorIndex++;
                if (authenticatorIndex <= registrationContext.currentSetIndex && authenticatorIndex < registrationContext.authenticatorSets.size()) {
                    abortRegistration();
                } else {
                    Logger.debug("***********************");
                    Logger.debug("SDK UAF REGISTER FAILED");
                    Logger.debug("***********************");

                    // The listener's error parameter shadows the field, so the original error is
                    // read through RegistrationProcessor.this.
                    callback.onUafRegistrationFailed(RegistrationProcessor.this.error);
                }
            }
        });
    }

    /**
     * Navigate the chosen authentication options and return once all have been exhausted.
     * @param authenticatorInfos The chosen authentication options to service.
     */
    protected void registerWithAuthenticators(Authenticator[] authenticatorInfos) {
        try {
            // The chosen set is validated against the policy matches before any authenticator set
            // is created.
            UafMessageUtils.validateAuthenticatorSet(authenticatorInfos, policy.getAuthenticatorsByMatch());
            registrationContext.authenticatorSets = AuthenticatorSet.createAuthenticatorSets(authenticatorInfos, AuthenticatorSet.OperationType.NonTransactionOperation);
            registrationContext.authenticatorLists = new ArrayList<>(registrationContext.authenticatorSets.size());

            // check for ADoS compatibility if deprecated register API is being used
            checkAdosCompatibility(registrationContext);

            // The ADoS check above throws before any authenticator has been started.
            runAuthenticator();
        } catch (UafProcessingException ufpe) {
            Logger.error("Exception thrown while attempting to initialise registration. Error: [" + ufpe.getError() + "]");
            callback.onUafRegistrationFailed(ufpe.getError());
        } catch (Exception e) {
            Logger.error("Exception thrown while attempting to initialise registration.");
            Logger.error(Logger.stackTraceToString(e));
            callback.onUafRegistrationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * Run the authenticator registration operation.
     */
    protected void runAuthenticator() {

        // Extensions are generated only once, before the first Embedded or ADoS set. The listener
        // re-enters this method with the flag set, so the second pass starts the set.
        UafClient.ClientType type = registrationContext.getCurrentAuthenticatorSet().getManager().getType();

        if (!extensionsGenerated && (type == UafClient.ClientType.Embedded || type == UafClient.ClientType.ADoS)) {
            HandlerRegistry.getHandlers().onRequest(registrationContext, new ExceptionListener() {
                @Override
                public void onError(Exception e) {
                    if (e != null) {
                        Logger.error("Exception thrown while generating SDK extensions.");
                        Logger.error(Logger.stackTraceToString(e));
                        RegistrationProcessor.this.onError(Error.UNEXPECTED_ERROR);
                    }
                    else {
                        extensionsGenerated = true;
                        runAuthenticator();
                    }
                }
            });
        }
        else {
            // A pending cancel is acted on only here, before a set is started.
            if (cancelRequested) {
                Logger.debug("Process pending cancel request. Return user cancel.");
                onError(Error.USER_CANCELLED);
            }
            else {
                registrationContext.getCurrentAuthenticatorSet().getManager().startRegistration(registrationContext.getCurrentAuthenticatorSet(), registrationContext, this);
                // The in-use flag is set after starting, so from this point a cancel is forwarded
                // to the manager.
                authenticatorInUse = true;
            }
        }
    }

    /**
     * Check for ADoS compatibility.
     * If ADoS authenticators are being used with the deprecated register API the registration fails.
     * Use the new register API in this scenario.
     */
    protected void checkAdosCompatibility(RegistrationRequestHolder context) {

        // This throws on the first ADoS set when the context disallows ADoS. The log reads the
        // set's first authenticator, so a set must have at least one.
        for (AuthenticatorSet set : context.authenticatorSets) {
            if (set.getManager().getType() == UafClient.ClientType.ADoS && !context.isComplete) {
                Authenticator authenticator = set.getManager().getAuthenticators()[0].getAuthenticator().getAuthenticator();
                Logger.error("Attempted to register ADoS authenticator, '" + authenticator.getTitle() + "' (AAID: " + authenticator.getAaid() + "), using the deprecated version of IFidoSdk.register.");
                throw new UafProcessingException(Error.ADOS_COMPATIBILITY_ERROR);
            }
        }
    }

    /**
     * Handle completion of the registration operation.
     */
    protected void completeRegistration() {

        // The response is built before the keys are stored, and both happen before the callback.
        // An exception here propagates to the caller.
        String response = createResponseMessage();
        storeRegisteredKeys();
        Logger.debug(response);
        Logger.debug("*************************");
        Logger.debug("SDK UAF REGISTER COMPLETE");
        Logger.debug("*************************");

        callback.onUafRegistrationComplete(response);
    }

    /**
     * Create the response message to send back to the server.
     * @return The response message.
     */
    protected String createResponseMessage() {

        Logger.debug("Create registration response message");

        List<AuthenticatorRegistrationAssertion> assertions = new ArrayList<>();
        // Assertion order follows set order, then authenticator order within each set.
        for (AuthenticatorList<RegisteredAuthenticator> authenticatorList : registrationContext.authenticatorLists) {
            for (RegisteredAuthenticator registeredAuthenticator : authenticatorList.getItems()) {
                assertions.add(registeredAuthenticator.assertion);
            }
        }

        // The JSON is an array holding one response.
        RegistrationResponse[] response = new RegistrationResponse[] {
                RegistrationResponseBuilder.buildRegistrationResponse((RegistrationRequest)registrationContext.getCurrentMessage(), registrationContext.sessionId, assertions)
        };

        return gson.toJson(response);
    }

    /**
     * Store the key details in the data store.
     */
    protected void storeRegisteredKeys() {

        for (AuthenticatorList<RegisteredAuthenticator> authenticatorList : registrationContext.authenticatorLists) {
            for (RegisteredAuthenticator registeredAuthenticator : authenticatorList.getItems()) {
                storeKey(registrationContext.userId, registeredAuthenticator.keyHandle, ((RegistrationRequest)registrationContext.getCurrentMessage()).username,
                        registeredAuthenticator.binding.getAuthenticator().getAuthenticator().getAaid(), registeredAuthenticator.authenticatorId);
            }
        }
    }

    /**
     * Store the registration details in the data store.
     * @param appId The app id.
     * @param keyHandle The keyhandle.
     * @param username The username.
     * @param aaid The AAID.
     * @param authenticatorId The authenticator id.
     */
    protected void storeKey(String appId, byte[] keyHandle, String username, String aaid, String authenticatorId) {

        // The record is keyed by the encoded key id, not by the raw key handle.
        String keyId = UafMessageUtils.uafEncodeKeyId(keyHandle);
        Logger.debug("Store registered key. AppID: " +  appId + ", KeyID: " + keyId + ", username: " + username + ", AAID: " + aaid);

        KeyRecord record = new KeyRecord();
        record.setAppId(appId);
        record.setKeyId(keyId);
        record.setUsername(username);
        record.setAaid(aaid);
        record.setCreatedDate(new Date());
        // The authenticator id is stored as the key store type.
        record.setKeyStoreType(authenticatorId);

        // store the key details in the data store
        SdkState.getInstance().getSettings().insert(record);
    }

    /**
     * @hide
     */
    @Override
    public void onPagedAuthenticatorReady(int setId, RegistrationPagedUIAuthenticator authenticator) {
        // do nothing
    }
}

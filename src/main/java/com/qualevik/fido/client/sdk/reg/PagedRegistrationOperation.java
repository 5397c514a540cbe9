/*
 * Runs registration for the paged authenticator-choice UI, where every authenticator set the user
 * might pick is prepared at once. proceed asks the delegate to choose. The chosen or default sets
 * pass through extension handlers, and then initialiseSessions builds one request holder per set
 * and starts each holder's first authenticator set with this object as listener. Paged
 * authenticators are gathered by set index and given to the delegate together once every set has
 * reported. The first session to finish all of its authenticator sets completes the operation; an
 * error instead aborts the sessions one by one and then reports the failure.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.authenticator.ClientOperation.ErrorCallback;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.RegistrationRequestHolder;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ExceptionListener;
import com.qualevik.fido.client.sdk.extension.HandlerRegistry;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.RegistrationPagedUIAuthenticator;
import com.qualevik.fido.client.sdk.paged.PagedUiValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles paged UI Authenticators discovery, and registration operations.
 */
@SuppressWarnings("unchecked")
class PagedRegistrationOperation extends RegistrationProcessor {

    /**
     * One request holder per chosen set, indexed the same as authenticatorSets and
     * pagedAuthenticators.
     */
    private RegistrationRequestHolder[] sessions;
    private RegistrationPagedUIAuthenticator[] pagedAuthenticators;
    /**
     * Counts sets that delivered a paged authenticator; reaching authenticatorSets.length switches
     * onPagedAuthenticatorReady from collecting to forwarding single results.
     */
    private volatile int readyCount;
    /**
     * Held while abortRegistration walks the sessions and reported once the walk ends.
     */
    private Error failureError;
    private int abortIndex;
    /**
     * Set once a result or a non-cancel error is final, after which callbacks are ignored.
     */
    private volatile boolean finished;
    private Authenticator[][] authenticatorSets;
    /**
     * Session index from the latest onAuthenticatorsReady; currentSession and the response
     * builders read it, and it is 0 until then.
     */
    private int currentSet;

    @Override
	public void cancelAuthenticationUI() {

        // Cancelling goes straight to the callback; no authenticator is told to stop here.
        callback.onRegistrationCancelled();
	}

	@Override
	public void onChooseAuthenticatorComplete(Authenticator[] authenticators) {

        //Default Authenticators case
        if (authenticators != null) {
            // A non-null array is refused; null means the default choice, so every policy match is
            // used without validation.
            throw new IllegalArgumentException("To restrict the choice of authenticator sets, call onChooseAuthenticatorComplete(Authenticator[][])");
        }

        applyAuthenticatorSets(policy.getAuthenticatorsByMatch(), false);
	}

    @Override
    public void onChooseAuthenticatorComplete(Authenticator[][] authenticatorSets) {

        applyAuthenticatorSets(authenticatorSets, true);
    }

    protected void applyAuthenticatorSets(Authenticator[][] authenticatorSets, boolean checkAuthenticatorsOnPolicy) {

        try {
            if (checkAuthenticatorsOnPolicy) {
                // Sets picked by the caller are checked against the policy matches before being
                // stored.
                UafMessageUtils.validateAuthenticatorSets(authenticatorSets, policy.getAuthenticatorsByMatch());
            }
            this.authenticatorSets = authenticatorSets;

            //Extension processing
            HandlerRegistry.getHandlers().onRequest(
                    registrationContext,
                    new ExceptionListener() {
                        @Override
                        public void onError(Exception exception) {

                            //Generate extensions has failed
                            if (exception != null) {

                                Logger.error("Exception thrown while generating SDK extensions.");
                                Logger.error(Logger.stackTraceToString(exception));
                                callback.onUafRegistrationFailed(Error.UNEXPECTED_ERROR);
                            }
                            else {
                                //All extensions have been generated.
                                initialiseSessions();
                            }
                        }
                    });
        }
        catch (UafProcessingException ex) {

            Logger.error("Exception thrown while attempting to process policy filter result. Error: [" + ex.getError() + "]");
            callback.onUafRegistrationFailed(ex.getError());
        }
        catch (Exception ex) {

            Logger.error("Exception thrown while attempting to process policy filter result.");
            Logger.error(Logger.stackTraceToString(ex));
            callback.onUafRegistrationFailed(Error.UNEXPECTED_ERROR);
        }
    }

	@Override
	public void onAuthenticatorsReady(int index, AuthenticatorList<RegisteredAuthenticator> authenticators) {

        if (!finished) {

            try {
                // The callback's index selects which session receives this list.
                currentSet = index;
                currentSession().authenticatorLists.add(authenticators);
                currentSession().currentSetIndex++;

                // Example: a session with two authenticator sets starts set 0; its list raises
                // currentSetIndex to 1 and set 1 starts; the next list raises it to 2, so the
                // operation completes.
                if (currentSession().currentSetIndex < currentSession().authenticatorSets.size()) {
                    //Process remaining Authenticator sets before proceeding to next step.
                    startSession(index);
                }
                else {

                    // Set before completing so later callbacks from other sessions are ignored.
                    finished = true;
                    completeRegistration();
                }
            } catch (final Exception ex) {
                Logger.error("Exception thrown while attempting to complete registration.");
                Logger.error(Logger.stackTraceToString(ex));
                // Cleared so that onError, which does nothing once finished, still aborts and
                // reports.
                finished = false;
                onError(Error.UNEXPECTED_ERROR);
            }
        }
	}

	@Override
	public void onError(Error error) {

        if (!finished) {

            // A user cancel leaves finished false, so later callbacks are still accepted; any
            // other error ends the operation.
            if (error.getCode() != Error.USER_CANCELLED.getCode()) {
                this.finished = true;
            }
            this.failureError = error;
            this.abortIndex = 0;
            this.abortRegistration();
        }
	}

    @Override
    public void onPagedAuthenticatorReady(int authSetIndex, RegistrationPagedUIAuthenticator pagedAuthenticator) {

        if (readyCount < authenticatorSets.length) {

            // An index of -1 is neither stored nor counted but still triggers the completeness
            // check.
            if (authSetIndex != -1) {

                pagedAuthenticators[authSetIndex] = pagedAuthenticator;
                readyCount++;
            }

            // Example: with three sets, the delegate is called only on the third stored result,
            // receiving all three at once.
            if (readyCount == authenticatorSets.length) {
                //All Authenticators initialised
                registrationContext.delegate
                        .onPagedUIAuthenticatorsReady(new PagedUIAuthenticators(pagedAuthenticators, false));
            }
        }
        else {
            //Authenticator translation has returned
            PagedUIAuthenticator[] authenticators = new PagedUIAuthenticator[1];
            // Once all sets are ready, each further result is forwarded alone, tagged with its set
            // index.
            authenticators[0] = pagedAuthenticator;
            registrationContext.delegate
                    .onPagedUIAuthenticatorsReady(new PagedUIAuthenticators(authenticators, false, true, authSetIndex));
        }
    }

    @Override
    protected void proceed() {

        PagedUiValidator.checkNativeCompatibility(policy);
        registrationContext.delegate
                .chooseAuthenticator(policy.getAuthenticatorsByMatch(), this);
    }

    @Override
	protected void abortRegistration() {

        // Only the first authenticator set of each session is asked to abort, with the stored
        // error's code and message.
        final AuthenticatorSet authenticatorSet = sessions[abortIndex].authenticatorSets.get(0);

        authenticatorSet.getManager().startOperation(failureError.getCode(), failureError.getMessage(),
                new ErrorCallback() {
                    @Override
                    public void onError(Error error) {

                        if (error != null) {
                            Logger.error("Failed to abort registration: " + authenticatorSet.toString() +
                                    "with error code: " + error.getCode() + " and message: " + error.getMessage());
                        }

                        // Moves on whether or not that abort failed, so one failure does not stop
                        // the remaining sessions.
                        abortIndex++;

                        if (abortIndex < authenticatorSets.length) {
                            abortRegistration();
                        }
                        else {

                            Logger.debug("***********************");
                            Logger.debug("SDK UAF REGISTER FAILED");
                            Logger.debug("***********************");

                            callback.onUafRegistrationFailed(failureError);
                        }
                    }
                });
	}

	@Override
	protected String createResponseMessage() {

        Logger.debug("Create registration response message");

        List<AuthenticatorRegistrationAssertion> assertions =
                new ArrayList<AuthenticatorRegistrationAssertion>();

        //Construct assertions
        for (AuthenticatorList<RegisteredAuthenticator> list : currentSession().authenticatorLists) {
            for (RegisteredAuthenticator record:list.getItems()) {
                assertions.add(record.assertion);
            }
        }

        // A single response built from the session's current message and session id, serialised as
        // a one-element JSON array.
        RegistrationResponse[] responses =
                new RegistrationResponse[] { RegistrationResponseBuilder
                        .buildRegistrationResponse(currentSession().getCurrentMessage(),
                                currentSession().sessionId,
                                assertions) };

        return gson.toJson(responses);
	}

	@Override
	protected void storeRegisteredKeys() {

        // A key entry is stored for each registered record, using the session user id and the
        // request's username.
        for (AuthenticatorList<RegisteredAuthenticator> list : currentSession().authenticatorLists) {
            for (RegisteredAuthenticator record : list.getItems()) {
                storeKey(
                        currentSession().userId,
                        record.keyHandle,
                        ((RegistrationRequest) currentSession().getCurrentMessage()).username,
                        record.binding.getAuthenticator().getAuthenticator().getAaid(),
                        record.authenticatorId);
            }
        }
	}

    private void initialiseSessions() {

        try {
            readyCount = 0;
            // Reset so that a new choice starts with a clean count and accepts callbacks again.
            finished = false;

            int setsCount = authenticatorSets.length;
            sessions = new RegistrationRequestHolder[setsCount];
            pagedAuthenticators = new RegistrationPagedUIAuthenticator[setsCount];

            for (int index = 0; index < setsCount; index++) {

                sessions[index] = new RegistrationRequestHolder(registrationContext);
                // currentStep equals the session's array index, which is the index that later
                // callbacks carry back.
                sessions[index].currentStep = index;
                sessions[index].authenticatorSets = AuthenticatorSet.createAuthenticatorSets(authenticatorSets[index],
                        AuthenticatorSet.OperationType.NonTransactionOperation);
                sessions[index].authenticatorLists = new ArrayList<AuthenticatorList<RegisteredAuthenticator>>(sessions[index].authenticatorSets.size());

                startSession(index);
            }
        }
        catch (UafProcessingException ex) {

            Logger.error("Exception thrown while attempting to initialise registration. Error: [" + ex.getError() + "]");
            callback.onUafRegistrationFailed(ex.getError());
        }
        catch (Exception ex) {

            Logger.error("Exception thrown while attempting to initialise registration.");
            Logger.error(Logger.stackTraceToString(ex));
            callback.onUafRegistrationFailed(Error.UNEXPECTED_ERROR);
        }
    }

    private void startSession(int authSetIndex) {

        // Starts the session's current authenticator set through that set's own manager, with this
        // object receiving the callbacks.
        sessions[authSetIndex].getCurrentAuthenticatorSet().getManager().startRegistration(
                sessions[authSetIndex].getCurrentAuthenticatorSet(),
                sessions[authSetIndex],
                this);
    }

    private RegistrationRequestHolder currentSession() {

        return sessions[currentSet];
    }
}

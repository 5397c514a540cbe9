/*
 * Lets the client choose among policy-matched authenticator sets, then runs one authentication
 * session per chosen set. The client's reply to startAuthentication arrives through
 * onChooseAuthenticatorComplete, which stores the sets, runs the registered extension handlers
 * once and lets proceedAuthentication create and start a session per set. Sessions report paged UI
 * pages through onPagedAuthenticatorReady, which buffers them until every set has one, and report
 * results through onAuthenticatorsReady, which steps that session through its own authenticator
 * sets. All mutable progress lives in the AuthState returned by currentState, which a subclass can
 * replace.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ExceptionListener;
import com.qualevik.fido.client.sdk.extension.HandlerRegistry;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorSignAssertion;
import com.qualevik.fido.client.sdk.paged.PagedUiValidator;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.fido.client.sdk.ui.AuthenticationPagedUIAuthenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.fido.client.sdk.ui.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for dealing with and keeping track of any group of operations which the user is required
 * to choose between, such as authenticator sets or operations.
 */
class AuthenticatorChoiceSession extends AuthenticationHandler {
    /**
     * Read through currentState() rather than directly, since a subclass may return a different
     * state.
     */
    private AuthState state = new AuthState();
    /**
     * Becomes true only after the extension handlers succeed; it lives outside AuthState, so later
     * choices, including later pages of a subclass, skip the handlers.
     */
    private boolean extensionsGenerated;

    /**
     * Their count fixes how many sessions are built and how many pages are awaited.
     */
    private Authenticator[][] authenticatorSets;

    protected AuthState currentState() {
        return state;
    }

    @Override
    public void onChooseAuthenticatorComplete(Authenticator[] authenticatorSet) {
        // This overload only accepts null, meaning no restriction: every matched set is used
        // without validation. A restricted choice must use the two-dimensional overload.
        if (null != authenticatorSet) {
            throw new IllegalArgumentException("To restrict the choice of authenticator sets, call onChooseAuthenticatorComplete(Authenticator[][])");
        }

        applySets(getAuthenticatorSets(), false);
    }

    @Override
    public void onChooseAuthenticatorComplete(Authenticator[][] authenticatorSets) {
        applySets(authenticatorSets, true);
    }

    protected Authenticator[][] getAuthenticatorSets() {
        return policies.getAuthenticatorsByMatch();
    }

    protected void applySets(Authenticator[][] authenticatorSets, boolean validate) {
        try {
            if (validate) {
                // Any exception here or below is reported to the callback by the catch blocks, not
                // rethrown.
                UafMessageUtils.validateAuthenticatorSets(authenticatorSets, getAuthenticatorSets());
            }

            this.authenticatorSets = authenticatorSets;

            if (!extensionsGenerated) {
                // The listener doubles as a completion signal: a null exception means success. On
                // failure extensionsGenerated stays false, so the next choice runs the handlers
                // again.
                HandlerRegistry.getHandlers().onRequest(session, new ExceptionListener() {
                    @Override
                    public void onError(Exception e) {
                        if (e != null) {
                            Logger.error("Exception thrown while generating SDK extensions.");
                            Logger.error(Logger.stackTraceToString(e));
                            callback.onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR);
                        } else {
                            extensionsGenerated = true;
                            proceedAuthentication();
                        }
                    }
                });
            } else {
                proceedAuthentication();
            }
        } catch (UafProcessingException e) {
            Logger.error("Exception thrown while attempting to process policy filter result. Error: ["
                    + e.getError() + "]");
            callback.onUafAuthenticationFailed(e.getError());
        } catch (Exception e) {
            Logger.error("Exception thrown while attempting to process policy filter result.");
            Logger.error(Logger.stackTraceToString(e));
            callback.onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    public void onAuthenticatorsReady(final int index, final AuthenticatorList<SignedAssertionHolder> authenticators) {
        // The first session to run out of authenticator sets marks the state finished, and later
        // results from other sessions are ignored.
        if (!currentState().finished) {
            try {
                // Set first so that currentSession() below refers to the session that produced
                // this result.
                currentState().selectedIndex = index;

                currentSession().authenticatorLists.add(authenticators);
                currentSession().currentSetIndex++;

                // Example: a session whose set was split into two authenticator sets reaches index
                // 1 here and starts the second; its next result reaches 2 and completes the
                // authentication.
                if (currentSession().currentSetIndex < currentSession().authenticatorSets.size()) {
                    startSession(index);
                } else {
                    currentState().finished = true;

                    // Result handlers see the finished session before the response is built.
                    HandlerRegistry.getHandlers().onResult(currentSession());

                    completeAuthentication();
                }
            } catch (Exception e) {
                Logger.error("Exception thrown while attempting to complete authentication.");
                Logger.error(Logger.stackTraceToString(e));
                onError(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR);
            }
        }
    }

    @Override
    public void onError(final com.qualevik.fido.client.sdk.core.Error error) {
        // Fingerprint lockout without SDK locking is dropped entirely. Cancel and backup choice
        // are passed on without marking the state finished, so other sessions may still complete;
        // any other error marks it finished first.
        if (!currentState().finished) {
            if (UIHelper.getFactor(error.getAuthenticator()) == com.qualevik.sdk.authenticator.Authenticator.Factor.FINGERPRINT &&
                    error.getCode() == com.qualevik.fido.client.sdk.core.Error.USER_LOCKOUT.getCode() &&
                    !isSdkLockingEnabled(error)) {
                // Fingerprint lockout is not reported unless SDK locking is enabled.
                return;
            } else if (error.getCode() == com.qualevik.fido.client.sdk.core.Error.USER_CANCELLED.getCode() ||
                    (error.getCode() == com.qualevik.fido.client.sdk.core.Error.BACKUP_AUTHENTICATOR_CHOSEN.getCode())) {
                // User selected the cancel button or the backup authenticator option.
            } else {
                // Some other error occurred.
                currentState().finished = true;
            }

            super.onError(error);
        }
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case; a missing authenticator, header
     * bundle or setting gives false.
     */
    protected boolean isSdkLockingEnabled(com.qualevik.fido.client.sdk.core.Error error) {
        if (error.getAuthenticator() != null) {
            Bundle settings = SettingsHolder.getSettings().getHeaderBundle(error.getAuthenticator().getAaid());
            if (settings != null) {
                String lockingSetting = settings.getString("sdk.locking");
                if (lockingSetting != null) {
                    return Boolean.valueOf(lockingSetting);
                }
            }
        }
        return false;
    }

    @Override
    public void onPagedAuthenticatorReady(final int index, final AuthenticationPagedUIAuthenticator authenticator) {
        AuthState state = currentState();
        // Until every set has reported one page, pages fill their slot and are sent together once
        // the count reaches the set count. Example: with three sets, pages for 0 and 2 raise the
        // count to 2, and the page for 1 raises it to 3 and sends all three. After that, each new
        // page is sent on its own with its index.
        if (state.completedPages < authenticatorSets.length) {
            // An index of -1 carries no new page.
            if (index != -1) {
                state.pagedAuthenticators[index] = authenticator;

                state.completedPages++;
            }

            if (state.completedPages == authenticatorSets.length) {
                session.client.onPagedUIAuthenticatorsReady(new PagedUIAuthenticators(state.pagedAuthenticators, true));
            }
        } else {
            PagedUIAuthenticator[] authenticators = {authenticator};
            session.client.onPagedUIAuthenticatorsReady(new PagedUIAuthenticators(authenticators, true, true, index));
        }
    }

    @Override
    public void cancelAuthenticationUI() {
        // Cancelling the UI is reported as a finished authentication, not as a failure.
        callback.onAuthenticationFinished();
    }

    @Override
    protected void startAuthentication() {
        PagedUiValidator.checkNativeCompatibility(policies);

        session.client.chooseAuthenticator(policies.getAuthenticatorsByMatch(), this);
    }

    @Override
    protected boolean tryNextManager(final com.qualevik.fido.client.sdk.core.Error error) {
        return false;
    }

    protected AuthenticationRequestParams currentSession() {
        return currentState().sessions[currentState().selectedIndex];
    }

    @Override
    protected String buildResponse() {
        Logger.debug("Create authentication response message");

        final List<AuthenticatorSignAssertion> assertions = new ArrayList<>();

        // Assertions come only from the selected session, in set order and then holder order, and
        // go into a single response.
        for (AuthenticatorList<SignedAssertionHolder> list : currentSession().authenticatorLists) {
            for (SignedAssertionHolder holder : list.getItems()) {
                assertions.add(holder.assertion);
            }
        }

        AuthenticationResponse responses[] = {AuthenticationResponseBuilder.buildAuthenticationResponse(currentSession().getCurrentMessage(), currentSession().sessionId, assertions)};
        return gson.toJson(responses);
    }

    private void proceedAuthentication() {
        try {
            AuthState state = currentState();
            // Each accepted choice restarts the state and replaces the session and page arrays,
            // sized by the number of sets.
            state.completedPages = 0;
            state.finished = false;

            int sets = authenticatorSets.length;

            state.sessions = new AuthenticationRequestParams[sets];
            state.pagedAuthenticators = new AuthenticationPagedUIAuthenticator[sets];

            AuthenticatorSet.OperationType operationType = AuthenticatorSet.OperationType.NonTransactionOperation;

            // One operation type, chosen from whether the request carries a non-empty transaction,
            // applies to every set.
            if (hasTransaction()) {
                operationType = AuthenticatorSet.OperationType.TransactionOperation;
            }

            for (int i = 0; i < sets; i++) {
                // Each set gets its own parameters built from the parent session, with its
                // position as the current step.
                final AuthenticationRequestParams session = new AuthenticationRequestParams(this.session);

                session.authenticatorSets = AuthenticatorSet.createAuthenticatorSets(authenticatorSets[i], operationType);
                session.authenticatorLists = new ArrayList<>(session.authenticatorSets.size());
                session.currentStep = i;

                session.authManager = new AuthAccountManager();
                session.authManager.recordAuthenticationKeys(session.authenticatorSets, session.userId);

                state.sessions[i] = session;

                // Started straight after being stored, so a callback for index i finds
                // sessions[i]; entries after i are still null at that moment.
                startSession(i);
            }
        } catch (UafProcessingException e) {
            Logger.error("Exception thrown while attempting to initialise authentication. Error: ["
                    + e.getError() + "]");
            callback.onUafAuthenticationFailed(e.getError());
        } catch (Exception e) {
            Logger.error("Exception thrown while attempting to initialise authentication.");
            Logger.error(Logger.stackTraceToString(e));
            callback.onUafAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR);
        }
    }

    private void startSession(int index) {
        final AuthenticationRequestParams session = currentState().sessions[index];
        // The current authenticator set's manager runs it, with this object receiving its
        // callbacks.
        session.getCurrentAuthenticatorSet().getManager().startAuthentication(session.getCurrentAuthenticatorSet(), session, this);
    }

    protected boolean hasTransaction() {
        return (null != ((AuthenticationRequest) session.getCurrentMessage()).transaction
                && ((AuthenticationRequest) session.getCurrentMessage()).transaction.length > 0);
    }

    protected int findMatchingSetIndex(final SignedAssertionHolder[] authenticators) {

        // Returns the first set that matches, or -1 when none does.
        for (int index = 0; index < authenticatorSets.length; index++) {
            if (matchesSet(authenticators, authenticatorSets[index])) {
                return index;
            }
        }

        return -1;

    }

    private boolean matchesSet(final SignedAssertionHolder[] authenticators, final Authenticator[] authenticatorSet) {

        // A match needs equal length and equal AAIDs position by position: holders [A, B] match
        // set [A, B] but not [B, A] or [A].
        boolean count = (authenticators.length == authenticatorSet.length);

        if (!count) {
            return false;
        }

        int index = 0;

        for (final SignedAssertionHolder holder : authenticators) {
            if (!authenticatorSet[index].getAaid().equals(holder.binding.getAuthenticator().getAuthenticator().getAaid())) {
                return false;
            }
            index++;
        }

        return true;
    }

    /**
     * Per-choice progress: one session and one page slot per set, the count of pages received,
     * whether the authentication is finished, and the session whose results are used. The volatile
     * fields make writes from one thread visible to others.
     */
    protected class AuthState {
        AuthenticationRequestParams[] sessions;
        AuthenticationPagedUIAuthenticator pagedAuthenticators[];
        volatile int completedPages;
        volatile boolean finished;
        int selectedIndex;
    }
}

/*
 * Runs the paged multiple choice UI, where the client picks one authenticator per page. Each page
 * gets a PageState whose sets are single authenticators left over once the AAIDs chosen on earlier
 * pages are removed from the policy's matched sets; currentState and getAuthenticatorSets are
 * redirected to that page, so the inherited choice, session and page-buffering logic works page by
 * page. A result advances pageIndex until it equals the length of the first matched set, then
 * finishSelections merges every page's selected session into the first, which then serves results
 * and the response.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.HandlerRegistry;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.paged.PagedUiValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handle authentication for the paged multiple choice UI.
 * One authenticator is chosen per page, until every authenticator of the policy's sets has been chosen.
 */
class PagedChoiceAuthenticator extends AuthenticatorChoiceSession {
    /**
     * Pages in order; the entry at pageIndex is the page currently shown.
     */
    private List<PageState> pageStates = new ArrayList<>();

    private int pageIndex;

    /**
     * Stays null until finishSelections; from then on currentSession returns this merged session.
     */
    private AuthenticationRequestParams selectedSession = null;

    @Override
    protected AuthState currentState() {
        return currentPageState();
    }

    @Override
    protected void startAuthentication() {
        PagedUiValidator.checkGroupSizes(policies);

        // pageIndex counts finished pages and also indexes the current one.
        pageIndex = 0;

        chooseNextAuthenticator();
    }

    private boolean chooseNextAuthenticator() {
        final Authenticator[][] paged = buildSetsFromChosen();

        if (paged.length == 0) {
            // No page is added when nothing remains to choose.
            return false;
        } else {
            final PageState state = new PageState();

            state.authenticatorSets = paged;

            pageStates.add(state);

            // The new state sits at index pageIndex, so getAuthenticatorSets returns this page's
            // sets.
            session.client.chooseAuthenticator(getAuthenticatorSets(), this);

            return true;
        }
    }

    protected PageState currentPageState() {
        return pageStates.get(pageIndex);
    }

    @Override
    public void onAuthenticatorsReady(final int index, final AuthenticatorList<SignedAssertionHolder> authenticators) {

        if (!currentPageState().finished) {
            // Marked before processing, so a repeated result for this page is ignored.
            currentPageState().finished = true;

            try {
                // Finds, by AAID position match, which of this page's one-authenticator sets the
                // returned holders belong to, or -1 when none match.
                currentPageState().selectedIndex = findMatchingSetIndex(authenticators.getItems().toArray(new SignedAssertionHolder[authenticators.getItems().size()]));
                // Remembered so later pages exclude this AAID.
                currentPageState().selectedAuthenticator = authenticators.getItems().get(0).binding.getAuthenticator().getAuthenticator();

                currentSession().authenticatorLists.add(authenticators);
                pageIndex++;

                // The page count is the length of the first matched set: matched sets [[A, B], [A,
                // C]] give two pages.
                if (pageIndex < policies.getAuthenticatorsByMatch()[0].length) {
                    chooseNextAuthenticator();
                } else {
                    // Merging first makes currentSession return the merged session to the result
                    // handlers and to buildResponse.
                    finishSelections();

                    HandlerRegistry.getHandlers().onResult(currentSession());

                    completeAuthentication();
                }

            } catch (UafProcessingException e) {
                Logger.error("Exception thrown while attempting to process policy filter result. Error: ["
                        + e.getError() + "]");
                callback.onUafAuthenticationFailed(e.getError());
            } catch (Exception e) {
                Logger.error("Exception thrown while attempting to complete authentication.");
                Logger.error(Logger.stackTraceToString(e));
                onError(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR);
            }
        }

    }

    @Override
    protected AuthenticationRequestParams currentSession() {

        final AuthenticationRequestParams currentSession;

        if (null == selectedSession) {
            currentSession = super.currentSession();
        } else {
            currentSession = selectedSession;
        }

        return currentSession;
    }

    @Override
    protected Authenticator[][] getAuthenticatorSets() {
        return currentPageState().authenticatorSets;
    }

    @Override
    protected boolean hasTransaction() {
        // Only the last page's sessions use the transaction operation type: with two pages, only
        // at pageIndex 1.
        return (pageIndex == policies.getAuthenticatorsByMatch()[0].length - 1) && super.hasTransaction();
    }

    /**
     * Build the arrays of authenticators for the next page, after the authenticators selected thus far.
     */
    private Authenticator[][] buildSetsFromChosen() {

        final Authenticator[] result = processAuthenticators(chosenAuthenticators());
        // Each remaining authenticator becomes a one-element set, so the client picks exactly one
        // per page.
        final Authenticator[][] sets = new Authenticator[result.length][];

        for (int i = 0; i < result.length; i++) {
            sets[i] = new Authenticator[1];
            sets[i][0] = result[i];
        }

        return sets;
    }

    private Authenticator[] chosenAuthenticators() {
        // The authenticators picked on pages 0 to pageIndex - 1.
        final Authenticator[] result = new Authenticator[pageIndex];

        for (int i = 0; i < pageIndex; i++) {
            result[i] = pageStates.get(i).selectedAuthenticator;
        }

        return result;
    }


    /**
     * Entries are keyed on AAID. If there are multiple options from the same authenticator,
     * the first entry is kept.
     * <p>
     * A NULL entry (i.e. with no authenticator) may not be mixed with other entries.
     *
     * @param chosen may be empty if no authenticators chosen so far.
     * @return possibly empty array
     * @throws UafProcessingException if a NULL entry is mixed with other entries
     */
    private Authenticator[] processAuthenticators(final Authenticator[] chosen) {

        // AAID => Authenticator
        final Map<String, Authenticator> result = new HashMap<>();

        // Example with matched sets [[A, B], [A, C], [D]]: on page 0 nothing is chosen, so A, B, C
        // and D all appear; after A is chosen, [A, B] leaves B, [A, C] leaves C and [D] is skipped
        // since it holds no chosen AAID, giving B and C.
        for (final Authenticator[] authenticatorSet : policies.getAuthenticatorsByMatch()) {

            final Authenticator[] candidate = subtractAuthenticators(chosen, authenticatorSet);

            if (candidate != null) {
                if (candidate.length == 0) {
                    // A set whose authenticators were all chosen is recorded as the NULL entry.
                    putAuthenticator(null, result);
                } else {

                    for (final Authenticator authenticator : candidate) {
                        putAuthenticator(authenticator, result);
                    }
                }
            }
        }

        // A completed set may not sit beside sets that still need choices, so entries NULL and B
        // together fail with PROTOCOL_ERROR.
        if (!isValidPolicy(result)) {
            Logger.error("Invalid policy for paged multiple choice UI.");
            throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.PROTOCOL_ERROR);
        }

        // Only completed sets remain, so there is nothing left to offer.
        if (isOnlyNullEntry(result)) {
            result.clear();
        }

        // HashMap values come in no defined order, so the page's options need not follow policy
        // order.
        return result.values().toArray(new Authenticator[result.size()]);
    }

    /**
     * Subtract all the previously chosen authenticators from the set, and return the remainder.
     * If there are no previously chosen authenticators, return the original set.
     * If none of the previously chosen authenticators occur in the set, return null.
     *
     * @return null or the remaining authenticators
     */
    private Authenticator[] subtractAuthenticators(final Authenticator[] chosen, final Authenticator[] authenticatorSet) {

        final List<Authenticator> result = new ArrayList<>();

        boolean anyChosenFound = false;

        for (final Authenticator authenticator : authenticatorSet) {
            if (containsAaid(authenticator, chosen)) {
                anyChosenFound = true;
            } else {
                result.add(authenticator);
            }
        }

        // A set sharing no AAID with the choices so far is dropped; with nothing chosen yet every
        // set is kept whole.
        if (!anyChosenFound && chosen.length != 0) {
            return null;
        }

        return result.toArray(new Authenticator[result.size()]);
    }

    private boolean containsAaid(final Authenticator authenticator, final Authenticator[] chosen) {
        for (final Authenticator matched : chosen) {
            // Identity is by AAID alone.
            if (matched.getAaid().equals(authenticator.getAaid())) {
                return true;
            }
        }

        return false;
    }

    private void putAuthenticator(final Authenticator authenticator, final Map<String, Authenticator> result) {
        if (authenticator == null) {
            putIfAbsent("NULL", null, result);
        } else {
            putIfAbsent(authenticator.getAaid(), authenticator, result);
        }
    }

    private void putIfAbsent(final String aaid, final Authenticator authenticator, final Map<String, Authenticator> result) {
        // The first authenticator seen for an AAID wins.
        if (!result.containsKey(aaid)) {
            result.put(aaid, authenticator);
        }
    }

    private boolean isValidPolicy(final Map<String, Authenticator> result) {
        return (result.size() <= 1 || !result.containsKey("NULL"));
    }

    private boolean isOnlyNullEntry(final Map<String, Authenticator> result) {
        return (result.size() == 1 && result.containsKey("NULL"));
    }

    private void finishSelections() {
        final PageState firstState = pageStates.get(0);

        // The first page's selected session is the target; later pages' selected sessions are
        // merged into it in page order.
        selectedSession = firstState.sessions[firstState.selectedIndex];

        for (int i = 1; i < pageStates.size(); i++) {
            final PageState nextState = pageStates.get(i);

            selectedSession.mergeFrom(nextState.sessions[nextState.selectedIndex]);
        }
    }

    private class PageState extends AuthState {
        /**
         * The page's one-authenticator sets and the authenticator picked on it.
         */
        Authenticator[][] authenticatorSets;
        Authenticator selectedAuthenticator;
    }
}

/*
 * Holds the final matches and lets callers look them up by their authenticators. The constructor
 * copies the list into a new array, so later changes to that list are not seen, while each match's
 * authenticator array is shared.
 */
package com.qualevik.fido.client.sdk.matching;

import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.List;

public class PolicyMatches {

    private PolicyMatch[] matches;

    public PolicyMatches(List<PolicyMatch> matches) {
        this.matches = matches.toArray( new PolicyMatch[matches.size() ]);
    }

    public PolicyMatch[] getMatches() {
        return matches;
    }

    /**
     * Returns each match's own authenticator array, not a copy, in match order.
     */
    public Authenticator[][] getAuthenticatorsByMatch() {
        Authenticator[][] returnMatches = new Authenticator[matches.length][];
        for (int index = 0; index < matches.length; index++) {
            returnMatches[index] = matches[index].getAuthenticators();
        }
        return returnMatches;
    }

    /**
     * Use a given authenticator selection to find the associated policy
     * index.
     *
     * @param authenticators Authenticator selection.
     * @return Policy index.
     */
    public int findIndex (Authenticator[] authenticators) {
        // Compares AAIDs position by position, so a selection [A, B] does not find a match stored
        // as [B, A]. The first equal match gives the index, and -1 means none matched.
        for (PolicyMatch match : matches ) {
            if ( sameAaids(authenticators, match.getAuthenticators()) ) {
                return match.getIndex();
            }
        }
        return -1;
    }

    private boolean sameAaids (Authenticator[] byPolicy, Authenticator[] byIdentifier) {
        if ( byPolicy.length != byIdentifier.length ) {
            return false;
        }
        for (int i = 0; i < byPolicy.length; i++) {
            if ( !byIdentifier[i].getAaid().equals(byPolicy[i].getAaid()) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Policy matches: ");
        for ( PolicyMatch match : matches ) {
            sb.append (match.toString());
            sb.append (" ");
        }
        sb.append("]");
        return sb.toString();
    }
}

/*
 * Pairs a policy's accepted-combination index with the authenticators chosen to satisfy it. The
 * array is stored and returned by reference, so changes made through getAuthenticators show up
 * here.
 */
package com.qualevik.fido.client.sdk.matching;

import com.qualevik.fido.client.sdk.model.Authenticator;

public class PolicyMatch {

    /**
     * PolicyMatcher sets this to the position in policy.accepted, and open-policy matches always
     * use 0.
     */
    private int index;

    private Authenticator[] authenticators;

    public PolicyMatch (int index, Authenticator[] authenticators) {
        this.index = index;
        this.authenticators = authenticators;
    }

    public int getIndex() {
        return index;
    }

    public Authenticator[] getAuthenticators() {
        return authenticators;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Policy accepted index: ");
        sb.append(index);
        sb.append(". Matching authenticators: ");
        for (Authenticator authenticator : authenticators) {
            sb.append (authenticator.getAaid());
            sb.append (" ");
        }
        sb.append ("]");
        return sb.toString();
    }
}

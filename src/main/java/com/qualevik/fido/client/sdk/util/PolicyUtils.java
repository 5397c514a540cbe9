package com.qualevik.fido.client.sdk.util;

import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.UafRequestWithPolicy;

/**
 * Policy helpers.
 */
public class PolicyUtils {

    /** AAID prefixes of the server-side (ADoS) face, passcode and voice authenticators. */
    private static final String[] ADOS_AAID_PREFIXES = { "D409#82", "D409#83", "D409#84" };

    /**
     * A one-shot request (with a challenge the client made) is for an ADoS server only when its
     * policy may be met by an ADoS authenticator: some accepted criteria name no AAID, or name an
     * ADoS AAID.
     */
    public static boolean supportsOneShot(UafRequestWithPolicy request) {
        if (request.policy == null || request.policy.accepted == null) {
            return false;
        }
        for (MatchCriteria[] set : request.policy.accepted) {
            for (MatchCriteria criteria : set) {
                if (criteria.aaid == null) {
                    return true;
                }
                for (String aaid : criteria.aaid) {
                    for (String prefix : ADOS_AAID_PREFIXES) {
                        if (aaid.toUpperCase().startsWith(prefix)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}

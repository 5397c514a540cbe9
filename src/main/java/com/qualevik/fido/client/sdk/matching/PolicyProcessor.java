package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Narrows a policy to the authenticators of one set, so that an external client or ASM is asked
 * for exactly those.
 */
public class PolicyProcessor {

    /**
     * @return a policy whose one accepted combination is the set's AAIDs, each with the criteria
     * the original policy gives that AAID (its key IDs, say); the disallowed list is kept.
     * The options add nothing to the narrowed policy.
     */
    public static Policy processPolicy(Policy policy, AuthenticatorSet set, Bundle options) {
        Policy result = buildPolicy(set);
        for (MatchCriteria criteria : result.accepted[0]) {
            MatchCriteria original = findCriteria(policy, criteria.aaid[0]);
            if (original != null) {
                criteria.keyIDs = original.keyIDs;
            }
        }
        result.disallowed = policy.disallowed;
        return result;
    }

    /**
     * @return a policy whose one accepted combination is the set's AAIDs.
     */
    public static Policy buildPolicy(AuthenticatorSet set) {
        List<MatchCriteria> combination = new ArrayList<>();
        for (String aaid : set.getAaids()) {
            MatchCriteria criteria = new MatchCriteria();
            criteria.aaid = new String[] { aaid };
            combination.add(criteria);
        }
        Policy policy = new Policy();
        policy.accepted = new MatchCriteria[][] { combination.toArray(new MatchCriteria[combination.size()]) };
        return policy;
    }

    private static MatchCriteria findCriteria(Policy policy, String aaid) {
        if (policy != null && policy.accepted != null) {
            for (MatchCriteria[] combination : policy.accepted) {
                for (MatchCriteria criteria : combination) {
                    if (criteria.aaid != null && Arrays.asList(criteria.aaid).contains(aaid)) {
                        return criteria;
                    }
                }
            }
        }
        return null;
    }
}

/*
 * Drops policy matches that another match of the same size covers with the form the support mode
 * prefers, where "embedded" means isBuiltInFor returns true. The support mode is read from
 * settings on each applyFilter call. applyFilter maps each stored authenticator's AAID to its
 * companions and keeps any match that has no companion. It tests the other matches through
 * isRedundant, sameShapeCovered, coversAuthenticator and coversAaid, which go from whole matches
 * down to single AAIDs. Kept matches stay in input order.
 */
package com.qualevik.fido.client.sdk.matching;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.extension.ExtensionRegistry;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This filter removes policy matches that are covered by another match using a companion
 * authenticator, depending on the configured embedded/native support mode.
 *
 * It focuses on combinations of embedded and native authenticators.
 */
public class AuthenticatorSupportFilter implements ListFilter {

    /**
     * Captured once in the constructor, so a registry that SettingsHolder returns later is not
     * seen by this instance.
     */
    private ExtensionRegistry settings;

    public AuthenticatorSupportFilter() {
        settings = SettingsHolder.getSettings();
    }

    /**
     * Each mode maps to one accepted preference string. NativeOnly keeps the non-built-in form of
     * a companion pair, and EmbeddedOnly keeps the built-in form.
     */
    private enum SupportMode {
        NativeOnly,
        EmbeddedOnly,
        EmbeddedAndNative
    }

    @Override
    public List<PolicyMatch> applyFilter (List<PolicyMatch> policyMatches) {

        Logger.verbose("Filter authenticators");

        SupportMode supportMode = readSupportMode();

        // In the combined mode no match is redundant, so the store is not read and the caller's
        // own list is returned.
        if ( supportMode == SupportMode.EmbeddedAndNative ) {
            return policyMatches;
        }

        Authenticator[] authenticators = AuthenticatorStore.getInstance().getAuthenticators();
        Map<String, List<Authenticator>> companionMap = new HashMap<>();

        if ( authenticators != null ) {
            for (Authenticator authenticator : authenticators) {
                // Keys are AAIDs, so a later stored authenticator with a repeated AAID replaces
                // the earlier one's companion list.
                companionMap.put(authenticator.getAaid(), findCompanions (authenticator, authenticators));
            }
        }

        List<PolicyMatch> returnMatches = new ArrayList<PolicyMatch>();

        // Example in NativeOnly: M1 holds built-in E and M2 holds non-built-in N, and the two
        // share a user verification bit. M1 is covered by M2 and dropped. M2 is not covered by M1,
        // because a non-built-in authenticator is never replaced in NativeOnly, so only M2 is
        // returned.
        for ( PolicyMatch candidate : policyMatches ) {
            // Allow all matches that are not candidates for this filter.
            if ( !hasEmbeddedMatch(candidate, companionMap) ) {
                returnMatches.add(candidate);
                continue;
            }

            if ( !isRedundant (
                    candidate, policyMatches, companionMap, supportMode) ) {
                returnMatches.add(candidate);
            }
        }

        return returnMatches;
    }

    /**
     * True when at least one authenticator in the match has a non-empty companion list. Only such
     * matches can be covered.
     */
    private boolean hasEmbeddedMatch (PolicyMatch candidate, Map<String, List<Authenticator>> companionMap) {
        for (Authenticator authenticator : candidate.getAuthenticators()) {
            if ( companionMap.get(authenticator.getAaid()).size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every other match in the original list can serve as a cover, even one that this filter
     * itself removes.
     */
    private boolean isRedundant (
            PolicyMatch candidate,
            List<PolicyMatch> policyMatches,
            Map<String, List<Authenticator>> companionMap,
            SupportMode supportMode) {

        for (PolicyMatch supportingCandidate : policyMatches) {

            // Do not compare against itself.
            if (candidate == supportingCandidate) {
                continue;
            }

            // Only matches with the same number of authenticators can cover each other.
            if ( sameShapeCovered(supportingCandidate, candidate, companionMap, supportMode) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Authenticators are compared in any order. One supporting authenticator may cover several
     * covered ones.
     */
    private boolean sameShapeCovered(
            PolicyMatch supportingCandidate,
            PolicyMatch coveredMatch,
            Map<String, List<Authenticator>> companionMap,
            SupportMode supportMode) {
        if (supportingCandidate.getAuthenticators().length !=
                coveredMatch.getAuthenticators().length) {
            return false;
        }

        // For each authenticator in the covered match, one must be found in the supporting
        // candidate that has the same AAID or is a usable companion of it.
        for (Authenticator coveredAuthenticator : coveredMatch.getAuthenticators()) {
            if ( !coversAuthenticator(supportingCandidate, coveredAuthenticator, companionMap, supportMode) ) {
                return false;
            }
        }
        return true;
    }

    private boolean coversAuthenticator (
            PolicyMatch supportingCandidate,
            Authenticator coveredAuthenticator,
            Map<String, List<Authenticator>> companionMap,
            SupportMode supportMode) {

        for (Authenticator candidateAuthenticator : supportingCandidate.getAuthenticators()) {
            if ( coversAaid(candidateAuthenticator, coveredAuthenticator, companionMap, supportMode) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * A different AAID covers only when the covered authenticator has the form the mode discards
     * and the candidate is its companion in the form the mode keeps.
     */
    private boolean coversAaid (
            Authenticator candidateAuthenticator,
            Authenticator coveredAuthenticator,
            Map<String, List<Authenticator>> companionMap,
            SupportMode supportMode ) {

        if (candidateAuthenticator.getAaid().equals(coveredAuthenticator.getAaid())) {
            // The same AAID always covers.
            return true;
        }

        boolean embeddedAuthenticator = AuthenticatorStore.getInstance().isBuiltInFor(coveredAuthenticator);

        // The preferred form is never replaced by a different AAID.
        if ( embeddedAuthenticator && supportMode == SupportMode.EmbeddedOnly ) {
            return false;
        }
        if ( !embeddedAuthenticator && supportMode == SupportMode.NativeOnly ) {
            return false;
        }

        // Check the companion authenticators. The covered authenticator must have a companion
        // that can support the candidate with the appropriate embedded/native forms.
        for ( Authenticator companion : companionMap.get(coveredAuthenticator.getAaid()) ) {
            if ( candidateAuthenticator.getAaid().equals( companion.getAaid() ) ) {
                boolean embeddedCandidate = AuthenticatorStore.getInstance().isBuiltInFor(candidateAuthenticator);
                if ( embeddedCandidate && supportMode == SupportMode.EmbeddedOnly ) {
                    return true;
                }
                if ( !embeddedCandidate && supportMode == SupportMode.NativeOnly ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matching is exact and case-sensitive, with NATIVE_ONLY passed as the default. Any other
     * string, such as "native_only", is logged and thrown as PROTOCOL_ERROR, which aborts
     * applyFilter.
     */
    private SupportMode readSupportMode() {
        String supportModeValue = getSettings().getOrStorePreference (
                "com.qualevik.sdk.supportNativeAuthenticators", "NATIVE_ONLY");
        SupportMode supportMode;
        switch (supportModeValue) {
            case "NATIVE_ONLY":
                supportMode = SupportMode.NativeOnly;
                break;
            case "EMBEDDED_ONLY":
                supportMode = SupportMode.EmbeddedOnly;
                break;
            case "EMBEDDED_AND_NATIVE":
                supportMode = SupportMode.EmbeddedAndNative;
                break;
            default:
                Logger.error("Value of com.qualevik.sdk.supportNativeAuthenticators" +
                        " extension has an invalid value: " + supportModeValue);
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        return supportMode;
    }

    /**
     * Example: a built-in search with userVerification 0x02 and a non-built-in candidate with 0x03
     * give 0x02 & 0x03 = 0x02, so the candidate is a companion. A non-built-in candidate with 0x04
     * gives 0 and is not. This method is protected, so a subclass can change the companion rule.
     */
    protected List<Authenticator> findCompanions (
            Authenticator search, Authenticator[] authenticators) {

        List<Authenticator> companions = new ArrayList<Authenticator>();

        boolean searchEmbedded = AuthenticatorStore.getInstance().isBuiltInFor(search);

        // Companions share a user verification method but differ in being embedded or native.
        for (Authenticator candidate : authenticators) {

            // Check an authenticator is not being compared against itself.
            if ( search.getAaid().equals(candidate.getAaid()) ) {
                continue;
            }

            boolean embeddedCandidate = AuthenticatorStore.getInstance().isBuiltInFor(candidate);

            if ((candidate.getUserVerification() & search.getUserVerification()) != 0 &&
                    (searchEmbedded != embeddedCandidate)) {
                companions.add(candidate);
            }
        }
        return companions;
    }

    public ExtensionRegistry getSettings() {
        return settings;
    }
}

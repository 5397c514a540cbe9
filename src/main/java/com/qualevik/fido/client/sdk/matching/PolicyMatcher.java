/*
 * Chooses which available authenticators satisfy a UAF policy, and wraps authenticators as
 * registration entries. selectAuthenticators validates the policy, builds and initializes the
 * matcher rules, then matches either AAID-based combinations or a single open criterion. The
 * result then passes, in order, through unregistered filtering, the support filter, the disallowed
 * criteria, and wrapping in PolicyMatches. filterResponse can then drop matches by protocol
 * version. toRegistrations and matchSets read the key store, which must be set through
 * setRegistrationStore first.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.keys.KeyDao;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.uaf.intent.UafIntents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolicyMatcher implements AuthenticatorSelector {

    /**
     * createRules hands this store to KeyIdMatchRule, and toRegistrations and matchSets read it.
     * It stays null until the setter is called.
     */
    private KeyDao registrationStore;
    /**
     * Created with the matcher, so its settings registry is captured at that moment.
     */
    private ListFilter supportFilter = new AuthenticatorSupportFilter();

    public KeyDao getRegistrationStore() {
        return registrationStore;
    }

    public void setRegistrationStore(KeyDao registrationStore) {
        this.registrationStore = registrationStore;
    }

    @Override
    public PolicyMatches selectAuthenticators(
            Authenticator[] authenticatorDevices,
            Policy policy, String appId,
            IFidoSdk.AuthenticatorFilter authenticatorFilter,
            Bundle matchAttributes) throws UafProcessingException {

        Logger.debug("Filter available authenticators using policy:");

        checkAccepted(policy);

        // This bundle carries only appId, for initialize. Each rule's matches call receives the
        // separate bundle built below.
        Bundle attributes = new Bundle();
        attributes.putString ("appId", appId);

        List<AuthenticatorMatcher> rules = createRules();
        for (AuthenticatorMatcher rule : rules) {
            rule.initialize (attributes);
        }

        // A null device array is treated as empty, so the policy checks still run but no
        // authenticator matches.
        List<Authenticator> available = new ArrayList<>();
        if (authenticatorDevices != null) {
            available.addAll (Arrays.asList(authenticatorDevices));
        }

        Logger.debug("Available authenticators:");
        logAuthenticators(available);

        // Either null or a bundle holding the allow-unregistered flag. Every matches call in this
        // method receives it.
        Bundle attributes2 = buildFilterBundle(authenticatorFilter);

        List<PolicyMatch> policyMatches = new ArrayList<>();

        // The first criterion of the first combination decides the mode. A non-empty AAID array
        // makes the whole policy AAID-based, and checkAaidCriteria then rejects any later
        // criterion without one. Otherwise the policy is treated as open.
        if (policy.accepted[0][0].aaid != null && policy.accepted[0][0].aaid.length > 0) {

            for (int policyIndex = 0; policyIndex < policy.accepted.length; policyIndex++) {

                List<Authenticator> policyAuthenticatorMatches = new ArrayList<>();

                for (MatchCriteria policyMatchCriteria : policy.accepted[policyIndex]) {

                    checkAaidCriteria(policyMatchCriteria);

                    // Each criterion takes the first available authenticator, in device order,
                    // that passes every rule. The break means a criterion never contributes more
                    // than one authenticator.
                    for (Authenticator matchedAuthenticator : available) {
                        if (matchesAll(rules, matchedAuthenticator, policyMatchCriteria, attributes2)) {
                            Logger.debug("Allow authenticator with AAID: " + matchedAuthenticator.getAaid());
                            // Throws if the same object was already picked for an earlier
                            // criterion of this combination, for example when two criteria both
                            // accept the first device.
                            addAuthenticator(matchedAuthenticator, policyAuthenticatorMatches, policyIndex);
                            break;
                        }
                    }
                }

                // If the number of authenticators returned matches the number of match criteria specified,
                // then the policy combination matches.
                if (policyAuthenticatorMatches.size() == policy.accepted[policyIndex].length) {
                    // Example: criteria for AAIDs A and B with only A available collect one
                    // authenticator for two criteria, so the combination is skipped without error.
                    // addMatch also ignores an AAID set already recorded, so the lower index wins.
                    addMatch(policyIndex, policyAuthenticatorMatches, policyMatches);
                }
            }
        } else {

            // If the policy is open check that it only contains one match criteria.
            if ( policy.accepted.length != 1 || policy.accepted[0].length != 1 ) {
                Logger.error( "An open policy accepted field contains more than one match criteria." );
                throw new UafProcessingException( Error.PROTOCOL_ERROR );
            }

            // If the policy match criteria is not fully open then check that it contains the minimum required values.
            boolean isOpenPolicyMatchCriteria = isOpenCriteria(policy.accepted[0][0]);
            if ( !isOpenPolicyMatchCriteria ) {
                checkOpenCriteria(policy.accepted[0][0]);
            }

            for (Authenticator matchedAuthenticator : available) {

                // A fully open criterion accepts every available authenticator without running the
                // rules. Each one becomes its own single-authenticator match at index 0.
                if ( (isOpenPolicyMatchCriteria || matchesAll(rules, matchedAuthenticator, policy.accepted[0][0], attributes2))) {
                    Logger.debug("Allow authenticator with AAID: " + matchedAuthenticator.getAaid());
                    policyMatches.add(new PolicyMatch(0, new Authenticator[]{matchedAuthenticator}));
                }
            }
        }

        policyMatches = filterUnregistered(policyMatches, appId, authenticatorFilter);

        Logger.verbose("Policy matches (before SDK support filtering):");
        Logger.verbose(new PolicyMatches(policyMatches).toString());
        // The support filter sees only matches that survived filterUnregistered, so any match it
        // treats as a cover has already passed the registration check.
        policyMatches = supportFilter.applyFilter(policyMatches);
        Logger.verbose("Policy matches (after SDK support filtering):");
        Logger.verbose(new PolicyMatches(policyMatches).toString());
        policyMatches = applyDisallowed(policyMatches, policy, rules);
        PolicyMatches returnMatches = new PolicyMatches(policyMatches);

        Logger.debug("Final policy matches.");
        Logger.debug(returnMatches.toString());

        return returnMatches;
    }

    /**
     * Each authenticator, in input order, is marked registered when any record from findAll has
     * its AAID, whatever that record's app or user.
     */
    @Override
    public AuthenticatorReg[] toRegistrations(
            Authenticator[] authenticators) {

        KeyRecord[] registrations = getRegistrationStore().findAll();

        AuthenticatorReg[] regs = new AuthenticatorReg[authenticators.length];

        for (int authNumber = 0; authNumber < authenticators.length; authNumber++) {
            regs[authNumber] = new AuthenticatorReg(authenticators[authNumber]);
            markRegisteredByAaid (regs[authNumber], registrations);
        }
        return regs;
    }

    /**
     * Only UnregisteredEmbedded produces a bundle. Any other value, including null, gives null
     * attributes to the rules.
     */
    private Bundle buildFilterBundle(IFidoSdk.AuthenticatorFilter authenticatorFilter) {
        Bundle attributes2 = null;
        if (authenticatorFilter == IFidoSdk.AuthenticatorFilter.UnregisteredEmbedded) {
            attributes2 = new Bundle();
            attributes2.putBoolean (
                    "AllowUnregisteredNativeAuthenticators",
                    true);
        }
        return attributes2;
    }

    /**
     * Fully open means userVerification is exactly 1023 and every other listed field is null. A
     * criterion with 1023 plus any other field, or with an empty array instead of null, is not
     * fully open and must pass checkOpenCriteria.
     */
    protected boolean isOpenCriteria(MatchCriteria policyMatchCriteria) {
        if ( policyMatchCriteria.userVerification != null &&
                policyMatchCriteria.userVerification.longValue() == 1023L &&
                policyMatchCriteria.aaid == null &&
                policyMatchCriteria.vendorID == null &&
                policyMatchCriteria.keyIDs == null &&
                policyMatchCriteria.keyProtection == null &&
                policyMatchCriteria.matcherProtection == null &&
                policyMatchCriteria.attachmentHint == null &&
                policyMatchCriteria.tcDisplay == null &&
                policyMatchCriteria.authenticationAlgorithms == null &&
                policyMatchCriteria.assertionSchemes == null &&
                policyMatchCriteria.attestationTypes == null &&
                policyMatchCriteria.authenticatorVersion == null &&
                policyMatchCriteria.exts == null ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null or None returns the input list. Example: with Unregistered, a match [A, B] is removed
     * whole when B has no record for this appId. With any other value, such as
     * UnregisteredEmbedded, only built-in authenticators are looked up, so a non-built-in B
     * without records does not remove the match.
     */
    protected List<PolicyMatch> filterUnregistered(List<PolicyMatch> policyMatches,
                                              String appId, IFidoSdk.AuthenticatorFilter authenticatorFilter) {
        if ( authenticatorFilter == null || authenticatorFilter == IFidoSdk.AuthenticatorFilter.None) {
            return policyMatches;
        }

        List<PolicyMatch> returnMatches = new ArrayList<>();
        for (PolicyMatch policyMatch : policyMatches) {
            boolean allRegistered = true;
            for (Authenticator authenticator : policyMatch.getAuthenticators()) {
                if (AuthenticatorStore.getInstance().isBuiltInFor(authenticator) ||
                        authenticatorFilter == IFidoSdk.AuthenticatorFilter.Unregistered) {
                    // A match is kept only if every checked authenticator has at least one record
                    // for its AAID and appId. The first miss ends the scan for that match.
                    if (SdkState.getInstance().getSettings()
                            .findByAaidAndAppId(authenticator.getAaid(), appId).length == 0) {
                        allRegistered = false;
                        break;
                    }
                }
            }
            if (allRegistered) {
                returnMatches.add(policyMatch);
            } else {
                Logger.debug ("Remove policy match for unregistered authenticator: " +
                        policyMatch.toString());
            }
        }
        return returnMatches;
    }

    private void addMatch(
            int policyIndex,
            List<Authenticator> policyAuthenticatorMatches,
            List<PolicyMatch> policyMatches) {
        // Prevent duplicates.
        for (PolicyMatch match : policyMatches) {
            if (sameAuthenticators(match, policyAuthenticatorMatches)) {
                return;
            }
        }
        // The new array keeps the match independent of the per-combination working list.
        Authenticator[] authenticators = policyAuthenticatorMatches.toArray(
                new Authenticator[policyAuthenticatorMatches.size()]);
        policyMatches.add(new PolicyMatch(policyIndex, authenticators));
    }

    /**
     * Sizes must agree, and then AAIDs are compared regardless of order, so [A, B] and [B, A]
     * count as the same set.
     */
    private boolean sameAuthenticators(PolicyMatch match, List<Authenticator> mayContain) {
        if (match.getAuthenticators().length != mayContain.size()) {
            return false;
        }
        int matchedCount = 0;
        for (Authenticator containedAuthenticator : match.getAuthenticators()) {
            for (Authenticator mayContainAuthenticator : mayContain) {
                if (containedAuthenticator.getAaid().equals (
                        mayContainAuthenticator.getAaid())) {
                    matchedCount++;
                    break;
                }
            }
        }
        if (matchedCount == match.getAuthenticators().length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses reference equality, so two distinct Authenticator objects with the same AAID are both
     * accepted.
     */
    private void addAuthenticator(
            Authenticator matchedAuthenticator, List<Authenticator> policyAuthenticatorMatches,
            int policyIndex) {
        for (Authenticator authenticator : policyAuthenticatorMatches) {
            if (matchedAuthenticator == authenticator) {
                Logger.error("Policy allowed MatchCriteria array with index" + policyIndex +
                        " matches the same authenticator more than once. " +
                        "AAID: " + matchedAuthenticator.getAaid());
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
        }

        policyAuthenticatorMatches.add(matchedAuthenticator);
    }

    /**
     * A match is discarded when any of its authenticators passes every rule for any disallowed
     * criterion. The rules get null attributes here, so KeyIdMatchRule's allow-unregistered
     * shortcut never applies. Without a disallowed array the input list is returned.
     */
    private List<PolicyMatch> applyDisallowed(List<PolicyMatch> policyMatches, Policy policy, List<AuthenticatorMatcher> rules) {
        List<PolicyMatch> returnMatches = new ArrayList<PolicyMatch>();
        if ( policy.disallowed == null ) {
            return policyMatches;
        }
        for (PolicyMatch policyMatch : policyMatches) {
            boolean allowedByDisallowed = true;
            for ( MatchCriteria disallowed : policy.disallowed ) {
                for (Authenticator authenticator : policyMatch.getAuthenticators()) {
                    if (matchesAll(rules, authenticator, disallowed, null)) {
                        Logger.debug("Disallow authenticator with AAID: " + authenticator.getAaid());
                        Logger.debug("Discard policy match: " + policyMatch.toString());
                        allowedByDisallowed = false;
                        break;
                    }
                }
                if (!allowedByDisallowed) {
                    break;
                }
            }
            if ( allowedByDisallowed ) {
                returnMatches.add(policyMatch);
            }
        }
        return returnMatches;
    }

    /**
     * The output has the same shape as sets. Every entry is wrapped and checked by markRegistered
     * against records fetched once from the store using appId.
     */
    @Override
    public AuthenticatorReg[][] matchSets(
            Authenticator[][] sets,
            String userId, String appId) {

        KeyRecord[] registrations = getRegistrationStore().findByAaid(appId);

        AuthenticatorReg[][] regSets = new AuthenticatorReg[sets.length][];

        for (int setNumber = 0; setNumber < sets.length; setNumber++) {

            regSets[setNumber] = new AuthenticatorReg[sets[setNumber].length];

            for (int authNumber = 0; authNumber < sets[setNumber].length; authNumber++) {
                regSets[setNumber][authNumber] = new AuthenticatorReg(sets[setNumber][authNumber]);
                markRegistered(
                        regSets[setNumber][authNumber],
                        registrations, userId, appId);
            }
        }

        return regSets;
    }

    /**
     * An authenticator is marked registered only when one record's username equals userId, its
     * appId equals appId and its aaid equals the authenticator's AAID. The first such record ends
     * the search.
     */
    private void markRegistered(AuthenticatorReg reg, KeyRecord[] registrations,
                                String userId, String appId) {

        for (KeyRecord registration : registrations) {
            if (registration.getUsername().equals(userId) &&
                    registration.getAppId().equals(appId) &&
                    registration.getAaid().equals(reg.getAaid())) {
                reg.setRegistered(true);
                return;
            }
        }
    }

    /**
     * The first record whose AAID equals reg's marks it registered. With no such record, reg is
     * left as constructed.
     */
    private void markRegisteredByAaid(AuthenticatorReg reg,
                                      KeyRecord[] registrations) {

        for (KeyRecord registration : registrations) {
            if (registration.getAaid().equals(reg.getAaid())) {
                reg.setRegistered(true);
                return;
            }
        }
    }

    // Builds the matchers that every authenticator is checked against.
    protected List<AuthenticatorMatcher> createRules() {
        // matchesAll stops at the first rejecting rule, so later rules in this list run only for
        // authenticators the earlier ones accept. KeyIdMatchRule receives the store here, before
        // selectAuthenticators calls initialize.
        List<AuthenticatorMatcher> rules = new ArrayList<AuthenticatorMatcher>(2);
        rules.add(new AaidMatcher());
        KeyIdMatchRule keyIdMatchRule = new KeyIdMatchRule ();
        keyIdMatchRule.setRegistrationStore(getRegistrationStore());
        rules.add(keyIdMatchRule);
        rules.add(new KeyProtectionRule());
        rules.add(new VendorIdMatcher());
        rules.add(new UserVerificationMatcher());
        rules.add(new MatcherProtectionRule());
        rules.add(new AttachmentHintMatcher());
        rules.add(new TcDisplayMatcher());
        rules.add(new AuthenticationAlgorithmMatcher());
        rules.add(new AssertionSchemeMatcher());
        rules.add(new AttestationTypeMatcher());
        rules.add(new KeystoreHardwareMatcher());
        return rules;
    }

    /**
     * A logical AND over the rules in list order. An empty rule list accepts every authenticator.
     */
    protected boolean matchesAll (
            List<AuthenticatorMatcher> rules, Authenticator authenticator, MatchCriteria criteria,
            Bundle attributes) throws UafProcessingException {
        for (AuthenticatorMatcher rule : rules) {
            if ( !rule.matches(authenticator, criteria, attributes) ) {
                return false;
            }
        }
        return true;
    }

    protected void checkAccepted(Policy policy) throws UafProcessingException {
        if ( policy.accepted == null ) {
            Logger.error("UAF policy does not contain the mandatory accepted field.");
            throw new UafProcessingException( Error.PROTOCOL_ERROR );
        }
    }

    /**
     * The flag pan stays true only if both assertionSchemes and authenticationAlgorithms are
     * non-empty. Example: schemes present with an empty algorithms array fail, and so does any
     * non-empty aaid array. Other fields are not checked here.
     */
    protected void checkOpenCriteria(MatchCriteria policyMatchCriteria) throws UafProcessingException {
        if ((policyMatchCriteria.aaid != null) && (policyMatchCriteria.aaid.length != 0)) {
            Logger.error("A match criteria with an AAID has been included in an open policy.");
            throw new UafProcessingException( Error.PROTOCOL_ERROR );
        }

        boolean pan = true;
        if (policyMatchCriteria.assertionSchemes == null || policyMatchCriteria.assertionSchemes.length == 0) {
            pan = false;
        }
        if (policyMatchCriteria.authenticationAlgorithms == null || policyMatchCriteria.authenticationAlgorithms.length == 0) {
            pan = false;
        }
        if ( !pan ) {
            Logger.error("At least assertion schemes and authentication algorithms must be provided in match criteria with no AAID.");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
    }

    /**
     * Of the fields that isOpenCriteria checks, an AAID-based criterion may set only aaid, keyIDs,
     * keyProtection, attachmentHint and authenticatorVersion. Any of the eight fields listed here
     * being non-null, even as an empty array, rejects the policy with PROTOCOL_ERROR.
     */
    protected void checkAaidCriteria(MatchCriteria policyMatchCriteria) throws UafProcessingException {

        if (policyMatchCriteria.aaid == null || policyMatchCriteria.aaid.length == 0) {
            Logger.error("An open match criteria has been included in an AAID-based policy.");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        boolean unsupportedFieldPresent = false;
        if (policyMatchCriteria.assertionSchemes != null ||
                policyMatchCriteria.attestationTypes != null ||
                policyMatchCriteria.authenticationAlgorithms != null ||
                policyMatchCriteria.exts != null ||
                policyMatchCriteria.matcherProtection != null ||
                policyMatchCriteria.tcDisplay != null ||
                policyMatchCriteria.vendorID != null ||
                policyMatchCriteria.userVerification != null) {
            unsupportedFieldPresent = true;
        }
        if ( unsupportedFieldPresent ) {
            Logger.error("AAID-based match criteria contains an unsupported field.");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
    }

    protected void logAuthenticators(List<Authenticator> available) {
        StringBuilder aaids = new StringBuilder();
        aaids.append ("AAIDs: ");
        for ( Authenticator authenticator : available ) {
            aaids.append(authenticator.getAaid());
            aaids.append(" ");
        }
        Logger.debug(aaids.toString());
    }

    /**
     * Example: with upv 1.0 and strict checking off, matches pass unchanged. With upv 1.1, a match
     * containing an authenticator that lists only 1.0 is dropped.
     */
    @Override
    public PolicyMatches filterResponse(PolicyMatches matches, UafProtocolMessageBase header) {

        // UAF 1.0 matches are returned unfiltered unless strict version checking is on.
        if (header.header.upv.major == 1 && header.header.upv.minor == 0) {
            if(!UafIntents.isStrictUpvEnabled()){
                return matches;
            }
        }

        List<PolicyMatch> filtered = new ArrayList<>();
        for (PolicyMatch match : matches.getMatches()) {
            if (supportsVersion(match.getAuthenticators(), header.header.upv)) {
                filtered.add(match);
            }
        }
        return new PolicyMatches(filtered);
    }

    /**
     * Every authenticator must list a version equal to the requested one. One authenticator with
     * an empty version list fails the match, while an empty authenticator array passes.
     */
    protected boolean supportsVersion(Authenticator[] authenticators, Version version) {
        for (Authenticator authenticator : authenticators) {
            boolean match = false;
            for (Version candidate : authenticator.getSupportedUAFVersions()) {
                if (candidate.equals(version)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }
}

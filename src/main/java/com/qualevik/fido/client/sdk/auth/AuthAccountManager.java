package com.qualevik.fido.client.sdk.auth;

import androidx.annotation.NonNull;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the user accounts of the embedded and ADoS authenticators used for authentication.
 */
public class AuthAccountManager implements KeySelector {

    /**
     * The list of accounts selected for the current authentication session
     */
    private List<AccountInfo> selectedAccounts;
    
    /**
     * Indicates if the manager has been initialised for the current authentication session
     */
    private boolean initialised = false;
    
    /**
     * Builds the account choices for one authentication session from the chosen authenticator
     * sets. An account is offered only when every embedded or ADoS authenticator in the session
     * holds a key for it. Throws NO_SUITABLE_AUTHENTICATOR when they share none. When no set uses
     * an embedded or ADoS client, selectedAccounts keeps whatever value it already held.
     */
    @Override
    public void recordAuthenticationKeys(List<AuthenticatorSet> authenticatorSets, String appId) {
        // Cleared first, so a throw below leaves the manager uninitialised and checkInitialised
        // rejects later calls.
        initialised = false;
        
        final List<AccountInfo> accounts = new ArrayList<>();
        final List<AuthenticatorGroup> authenticatorGroups = new ArrayList<>();

        //
        //  Load the account information for all embedded and ADoS authenticators being used in the authentication session.
        // 
        for (final AuthenticatorSet authenticatorSet : authenticatorSets) {
            // Only embedded and ADoS sets contribute key groups; sets of other client types are
            // ignored here.
            if (authenticatorSet.getManager().getType() == UafClient.ClientType.ADoS || authenticatorSet.getManager().getType() == UafClient.ClientType.Embedded) {

                //  Load the user accounts for the authenticators
                final String[] aaids = authenticatorSet.getAaids();
                
                // Each AAID becomes one group, with at most one record per username after
                // deduplication.
                for (final String aaid : aaids) {
                    final List<KeyRecord> keys = removeDuplicateAccounts(loadKeys(aaid, appId));
                    authenticatorGroups.add(new AuthenticatorGroup(keys));
                }
            }
        }
        
        //  If there are such accounts
        if (authenticatorGroups.size() > 0) {
            //  Sort the account groups in size order
            Collections.sort(authenticatorGroups);
            
            //  For each account from the smallest group
            for (final KeyRecord keyRecord : authenticatorGroups.get(0).getKeys()) {
                //  If there's only one group
                if (authenticatorGroups.size() == 1) {
                    //  Make the account a selectable option
                    addAccount(keyRecord, accounts);
                } else {
                    // This is true after the loop only if every other group matched, because the
                    // inner break at the first missing group leaves it false.
                    boolean foundMatch = false;

                    //  For the other account groups
                    for (int authenticatorGroupIndex = 1; authenticatorGroupIndex < authenticatorGroups.size(); authenticatorGroupIndex++) {
                        // Reset for each group, so a match in an earlier group cannot carry over
                        // to a later one.
                        foundMatch = false;
                        //  For each  account in the group
                        for (final KeyRecord keyRecord2 : authenticatorGroups.get(authenticatorGroupIndex).getKeys()) {
                            //  If the account exists in this group
                            if (keyRecord.getUsername().equals(keyRecord2.getUsername())) {
                                //  We have a match
                                foundMatch = true;
                                // One match in this group is enough; move on to the next group.
                                break;
                            }
                        }
                        //  If the account is missing from this group, don't use the account
                        if (!foundMatch) {
                            // Stop checking the remaining groups as soon as one lacks the account.
                            // For example, with sorted groups {a,b} and {a,b,c}, a and b are kept.
                            // With {a} and {b,c}, nothing is kept.
                            break;
                        }
                    }
                    
                    //  Only use the account if all groups contain it
                    if (foundMatch) {
                        addAccount(keyRecord, accounts);
                    }
                }
            }
            
            //  If there are no selectable accounts
            if (accounts.size() == 0) {
                // Reached when the groups have no account value in common. initialised stays
                // false.
                Logger.debug("The user is not registered with a particular account with all the authenticators chosen for an authentication.");
                throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.NO_SUITABLE_AUTHENTICATOR);
            }

            // Replaced only when embedded or ADoS groups exist, and then only by a non-empty
            // intersection.
            this.selectedAccounts = accounts;
        }

        // Set only after all loading and intersection succeeded.
        initialised = true;
    }

    /**
     * Adds the account of a key record to a list of accounts.
     *
     * @param keyRecord The key record holding the account
     * @param accounts The list to add the account to
     */
    private void addAccount(final KeyRecord keyRecord, final List<AccountInfo> accounts) {
        // The account user name is the key record's username, the same value used to match
        // accounts elsewhere in this class.
        final AccountInfo accountInfo = new AccountInfo();
        accountInfo.setUserName(keyRecord.getUsername());
        accounts.add(accountInfo);
    }
    
    /**
     * Narrows the session to the single account the assertions were made with, so later key
     * filtering offers only that account. Throws INVALID_USER_ACCOUNT_CHOSEN if that account is
     * not among the current selection. When no stored key record matches, the selection is left
     * unchanged.
     */
    @Override
    public void setAuthenticators(final Map<String, AssertionResult> assertionResults) {
        checkInitialised();
        
        //  Find the account of the authenticator that was used for authentication
        final AccountInfo accountInfo  = findAccount(assertionResults);

        //  If found
        if (accountInfo != null) {
            //  If an account has been assigned
            if (selectedAccounts != null) {
                //  Try and find the account
                boolean accountExists = false;
                // Accounts are compared by user name only.
                for (final AccountInfo selectedAccountInfo : selectedAccounts) {
                    if (accountInfo.getUserName().equals(selectedAccountInfo.getUserName())) {
                        accountExists = true;
                        break;
                    }
                }
                
                //  If the chosen authenticator is not being used for the same user account
                if (!accountExists) {
                    Logger.debug("Account used for authentication is not compatible with other authenticators.");
                    throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.INVALID_USER_ACCOUNT_CHOSEN);
                }
            }

            // A one-element list replaces the selection. With no prior selection, any found
            // account is accepted.
            selectedAccounts = new ArrayList<>(1);
            selectedAccounts.add(accountInfo);
        }
    }
    
    /**
     * Finds the account that was authenticated against from the supplied assertion result.
     *
     * @param assertionResults The assertions created from an authentication
     *
     * @return The account that was authenticated against
     */
    private AccountInfo findAccount(final Map<String, AssertionResult> assertionResults) {
        //  For all assertion results
        final List<DeregisterAuthenticator> deregisterAuthenticators = new ArrayList<>();
        // The map key is used as the AAID. Each result must carry a TAG_KEYID value, whose bytes
        // are uaf-encoded to match stored key ids.
        for (final Map.Entry<String, AssertionResult> assertionResultEntry : assertionResults.entrySet()) {
            DeregisterAuthenticator authenticator = new DeregisterAuthenticator();
            authenticator.aaid = assertionResultEntry.getKey();
            authenticator.keyID = UafMessageUtils.uafEncodeKeyId(((TlvValue) assertionResultEntry.getValue().getKeyResults().get(TlvTag.TAG_KEYID.value)).value);
            deregisterAuthenticators.add(authenticator);
        }
        
        // null means no assertion has been examined yet.
        String resultKey = null;
        
        //  For all authenticators that were used for authentication
        for (DeregisterAuthenticator deregisterAuthenticator : deregisterAuthenticators) {
            //  Lookup the key record based on the aaid and key id
            KeyRecord keyRecord = SdkState.getInstance().getSettings().findByKeyIdAndAaid(deregisterAuthenticator.aaid, deregisterAuthenticator.keyID);
            // Assertions with no stored key record resolve to "". A mix of known and unknown keys
            // therefore counts as more than one account.
            String key = "";
            //  If a key record exists
            if (keyRecord != null) {
                key = keyRecord.getUsername();
            }
            
            // All assertions must resolve to the same account value; any difference throws
            // UNEXPECTED_ERROR.
            if (resultKey == null) {
                //  The first key is the one we want
                resultKey = key;
            } else if (!resultKey.equals(key)) {
                //  If more than one account was used, throw an exception
                Logger.debug("More than one account used for authentication.");
                throw new UafProcessingException(Error.UNEXPECTED_ERROR);
            }
        }

        //  If we have an account to use
        if (!resultKey.equals("")) {
            //  Return the account
            final AccountInfo accountInfo = new AccountInfo();
            accountInfo.setUserName(resultKey);
            return accountInfo;
        }
        
        // Returned when no stored key record matched the assertions.
        return null;
    }

    /**
     * Key ids named by the policy for this AAID take precedence. The selected accounts filter keys
     * only when the policy names none. The result holds one key per account value. An empty result
     * throws AUTHENTICATOR_ACCESS_DENIED.
     */
    @Override
    public List<KeyRecord> filterCandidateKeys(final SdkAuthenticatorWrapper client, final Policy policy, final String appId) {
        checkInitialised();
        
        //  Load all keys for an app.
        List<KeyRecord> candidateKeysForClient = loadKeys(client.getAuthenticator().getAaid(), appId);

        //  First by the key ids given in the policy
        final String[] authenticatorKeyIds = getAuthenticatorKeyIds(client.getAuthenticator().getAaid(), policy);
        
        // getAuthenticatorKeyIds returns null rather than an empty array when the policy gives no
        // key ids.
        if (authenticatorKeyIds != null) {
            //  Return key records which match the list of key ids
            candidateKeysForClient = filterByKeyIdStrings(candidateKeysForClient, authenticatorKeyIds);
        } else {
            if (selectedAccounts != null) {
                //  If an account has been selected, only include keys for the selected accounts
                candidateKeysForClient = filterByAccounts(candidateKeysForClient, selectedAccounts);
            }
        }

        // When several keys share an account value, only the first one encountered is kept.
        final List<KeyRecord> dedupedKeys = removeDuplicateAccounts(candidateKeysForClient);

        if (dedupedKeys.size() == 0) {
            Logger.error("No keys exist which are registered for AAID: " + client.getAuthenticator().getAaid() + " and App ID:" + appId +
                         " and are accepted by the authentication policy.");
            throw new UafProcessingException(Error.AUTHENTICATOR_ACCESS_DENIED);
        }
        
        return dedupedKeys;
    }

    /**
     * Replaces the session selection with this single account before filtering. Later
     * filterCandidateKeys calls are restricted to it as well.
     */
    @Override
    public List<KeyRecord> filterByAccount(List<KeyRecord> keyRecords, AccountInfo accountInfo) {
        List<AccountInfo> accounts = new ArrayList<>(1);
        accounts.add(accountInfo);

        selectedAccounts = accounts;
        return filterByAccounts(keyRecords, accounts);
    }
    
    /**
     * Filters a list of key records by their associated accounts.
     *
     * @param keyRecords The key records to filter
     * @param accountInfos The accounts to filter the keys by
     *
     * @return The filtered key records
     */
    private List<KeyRecord> filterByAccounts(final List<KeyRecord> keyRecords, final List<AccountInfo> accountInfos) {
        final List<KeyRecord> filteredRecords = new ArrayList<>();
        
        // Input order is kept. The break adds a record at most once even if accountInfos repeats
        // an account.
        for (final KeyRecord keyRecord : keyRecords) {
            for (final AccountInfo accountInfo : accountInfos) {
                if (keyRecord.getUsername().equals(accountInfo.getUserName())) {
                    filteredRecords.add(keyRecord);
                    break;
                }
            }
        }
        return filteredRecords;
    }

    @Override
    public List<KeyRecord> filterByKeyIds(List<KeyRecord> keyRecords, String[] keyIds) {
        // Each given key id is uaf-encoded before comparison with the stored id. There is no
        // break, so a record matching two entries in keyIds is added twice.
        final List<KeyRecord> filteredRecords = new ArrayList<>(keyIds.length);
        
        for (final KeyRecord keyRecord : keyRecords) {
            for (final String keyId : keyIds) {
                if (keyRecord.getKeyId().equals(UafMessageUtils.uafEncodeKeyId(keyId))) {
                    filteredRecords.add(keyRecord);
                }
            }
        }

        return filteredRecords;
    }
    
    @Override
    public AccountInfo[] toAccountInfos(final List<KeyRecord> keyRecords) {
        // One entry per record, in list order, with no deduplication. An empty list gives an empty
        // array.
        final AccountInfo[] accountInfos = new AccountInfo[keyRecords.size()];
        int index = 0;
        
        for (KeyRecord keyRecord : keyRecords) {
            final AccountInfo accountInfo = new AccountInfo();
            accountInfo.setUserName(keyRecord.getUsername());
            accountInfos[index++] = accountInfo;
        }

        return accountInfos;
    }

    /**
     * Throws if the manager has not been initialised for the current authentication session.
     */
    private void checkInitialised() {
        if (!initialised) {
            // A RuntimeException, not a UafProcessingException, so handlers that catch only
            // UafProcessingException do not catch it.
            throw new RuntimeException("Authenticaton account manager not initialised.");
        }
    }

    /**
     * Removes all but one key record for each user account.
     * 
     * @param keyRecords The key records to process
     * 
     * @return All key records associated with a different user account
     */
    private List<KeyRecord> removeDuplicateAccounts(final List<KeyRecord> keyRecords) {
        // Empty input is returned as the same instance rather than copied.
        if (keyRecords.size() == 0) {
            return keyRecords;
        }

        final Map<String, KeyRecord> map = new HashMap<>();
        
        for (KeyRecord keyRecord : keyRecords) {
            // The first record per username wins; later ones are dropped.
            if (!map.containsKey(keyRecord.getUsername())) {
                map.put(keyRecord.getUsername(), keyRecord);
            }
        }
        
        // The output order follows HashMap iteration, not input order.
        return new ArrayList<>(map.values());
    }

    /**
     * Loads the key ids the policy accepts for an authenticator.
     * 
     * @param authenticatorId The authenticator to load the keys for
     * @param policy The policy to check if valid
     * 
     * @return The accepted key ids, or null if the policy gives none
     */
    @Override
    public String[] getAuthenticatorKeyIds(final String authenticatorId, final Policy policy) {
        // Collects key ids from every accepted group for criteria that list this AAID. Criteria
        // without an AAID list are skipped even if they give key ids. Duplicate ids are kept.
        final List<String> keyIds = new ArrayList<>();
        
        //  For each accepted group
        for (MatchCriteria[] group : policy.accepted) {
            //  For each authenticator
            for (MatchCriteria criteria : group) {
                //  If the authenticator is accepted
                if (criteria.aaid != null) {
                    for (String aaid : criteria.aaid) {
                        //  If the authenticator has key ids specified
                        if (aaid.equals(authenticatorId) && criteria.keyIDs != null) {
                            for (String keyId : criteria.keyIDs) {
                                keyIds.add(keyId);
                            }
                        }
                    }
                }
            }
        }

        // null signals that the policy places no key-id restriction on this authenticator.
        if (keyIds.size() == 0) {
            return null;
        }
        
        return keyIds.toArray(new String[keyIds.size()]);
    }
    
    /**
     * Filter the key records based on the provided key ids. Unlike the alternative
     * filter function, this compares the key ids as given, without uaf encoding them.
     *
     * @param keyRecords The key records to filter
     * @param keyIds The key ids to filter the key records with
     *
     * @return A list of key records that match the list of given key ids
     */
    private List<KeyRecord> filterByKeyIdStrings(final List<KeyRecord> keyRecords, final String[] keyIds) {
        // With no key ids, or no records, the input is returned unchanged rather than filtered to
        // nothing.
        if (keyRecords.size() == 0 || keyIds == null) {
            return keyRecords;
        }

        final List<KeyRecord> selectedKeyRecords = new ArrayList<>();

        for (final KeyRecord keyRecord : keyRecords) {
            for (final String keyId : keyIds) {
                // Ids are compared as given. A record is added once per matching entry in keyIds.
                if (keyRecord.getKeyId().equals(keyId)) {
                    selectedKeyRecords.add(keyRecord);
                }
            }
        }

        return selectedKeyRecords;
    }
    
    /**
     * Loads all key records for the provided details.
     *
     * @param aaid The aaid of the authenticator
     * @param appId The app id to filter the key records with
     * 
     * @return The list of keys for the details
     */
    private List<KeyRecord> loadKeys(final String aaid, final String appId) {
        // Arrays.asList gives a fixed-size list backed by the array, so it must not be added to or
        // removed from.
        return Arrays.asList(SdkState.getInstance().getSettings().findByAaidAndAppId(aaid, appId));
    }
    
    /**
     * Groups key records by the authenticator that they belong to.
     */
    private class AuthenticatorGroup implements Comparable {

        /**
         * The key records associated with the authenticator
         */
        private final List<KeyRecord> keys;

        @Override
        public int compareTo(@NonNull Object keys) {
            // The cast throws ClassCastException for anything other than an AuthenticatorGroup.
            // Only groups are sorted here.
            return compareSize((AuthenticatorGroup)keys);
        }

        /**
         * @param keys The list of keys for the authenticator
         */
        public AuthenticatorGroup(final List<KeyRecord> keys) {
            this.keys = keys;
        }
        
        /**
         * Compares this to another instance of AuthenticatorGroup in terms of number of keys.
         * 
         * @param otherAuthenticatorGroup The account group to compare to
         * 
         * @return Less than 0 if this is smaller than the other authenticator, 0 if equal, otherwise greater than 0.
         */
        public int compareSize(final AuthenticatorGroup otherAuthenticatorGroup) {
            // Sorting with this comparison is ascending by key count, so index 0 is the smallest
            // group after Collections.sort.
            return Integer.valueOf(keys.size()).compareTo(otherAuthenticatorGroup.getKeys().size());
        }

        /**
         * @return The key records for the authenticator
         */
        public List<KeyRecord> getKeys() {
            return keys;
        }
    }
}

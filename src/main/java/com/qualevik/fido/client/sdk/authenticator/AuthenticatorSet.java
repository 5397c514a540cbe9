/*
 * Groups a request's authenticators by the manager that owns them, so each group can be run
 * against one manager. createAuthenticatorSets looks up each AAID's binding in the
 * AuthenticatorStore and collects AAIDs per manager ID in input order. It then sorts the groups by
 * ascending manager type value. For transaction operations, it marks at most one AAID as the
 * transaction handler: the last one, in sorted order, whose authenticator reports a nonzero
 * tcDisplay.
 */
package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.Authenticator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of authenticators from one authenticator manager to be processed as a single request, either
 * for registration or authentication. Sets are ordered by manager type.
 *
 */
public class AuthenticatorSet {

    public enum OperationType {
        NonTransactionOperation,
        TransactionOperation
    }

    private UafClient manager;
    /**
     * AAIDs in the order they appeared in the request; getAaids returns a fresh array copy.
     */
    private List<String> aaids = new ArrayList<>();
    private String transactionAaid;

    public UafClient getManager() {
        return manager;
    }

    public String[] getAaids() {
        return aaids.toArray(new String[aaids.size()]);
    }

    public String getTransactionAaid() {
        return transactionAaid;
    }

    @Override
    public String toString() {

        String result;
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("[Authenticator Manager: ");
        strBuilder.append(manager.getId());
        strBuilder.append(". ");

        strBuilder.append("AAIDs: ");
        for(String aaid : aaids) {
            strBuilder.append(aaid);
            strBuilder.append(" ");
            // Output looks like [Authenticator Manager: id. AAIDs: a b (handles transaction) ].
            if(transactionAaid != null && aaid.equals(transactionAaid)) {
                strBuilder.append("(handles transaction) ");
            }
        }
        strBuilder.append("]");
        result = strBuilder.toString();

        return result;
    }

    public static List<AuthenticatorSet> createAuthenticatorSets(Authenticator[] authenticators, OperationType operationType) {

        Map<String, AuthenticatorSet> groupedByManager = new HashMap<>();

        AuthenticatorSet managerSet;

        if(authenticators != null) {
            for (Authenticator authenticator : authenticators) {

                // Every AAID passed in must already have a store entry; its binding's client ID
                // decides which group it joins.
                ClientAuthenticatorBinding binding = AuthenticatorStore.getInstance().getEntry(authenticator.getAaid());

                managerSet = groupedByManager.get(binding.getClient().getId());
                if (managerSet == null) {
                    managerSet = new AuthenticatorSet();
                    managerSet.manager = binding.getClient();

                    groupedByManager.put(binding.getClient().getId(), managerSet);
                }

                managerSet.aaids.add(authenticator.getAaid());
            }
        }

        List<AuthenticatorSet> authenticatorSets = new ArrayList<>();

        // Groups come out of the HashMap in unspecified order. The stable sort below therefore
        // leaves groups whose managers share a type value in no guaranteed relative order.
        authenticatorSets.addAll(groupedByManager.values());

        // sort by manager priority
        Collections.sort(authenticatorSets, new Comparator<AuthenticatorSet>() {
            @Override
            public int compare(AuthenticatorSet lhs, AuthenticatorSet rhs) {
                return comparePriority(lhs, rhs);
            }

            public int comparePriority(AuthenticatorSet lhs, AuthenticatorSet rhs) {

                Integer lhsPriority = lhs.getManager().getType().getValue();
                Integer rhsPriority = rhs.getManager().getType().getValue();
                return lhsPriority.compareTo(rhsPriority);
            }
        });

        if(operationType == OperationType.TransactionOperation) {
            // mark the last authenticator that can handle a transaction
            markTransactionAuthenticator(authenticatorSets);
        }

        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("Chosen authenticator set: ");
        for (AuthenticatorSet set : authenticatorSets) {
            strBuilder.append(set.toString());
            strBuilder.append(" ");
        }

        Logger.debug(strBuilder.toString());

        return authenticatorSets;
    }

    /**
     * Walks the sets from last to first and, within each set, the AAIDs from last to first,
     * marking the first AAID with a nonzero tcDisplay and then stopping. For sets A [x, y] then B
     * [z], z is checked first, then y, then x. If none of them displays transactions, no set is
     * marked.
     */
    private static void markTransactionAuthenticator(List<AuthenticatorSet> authenticatorSets) {

        for (int i=authenticatorSets.size() - 1; i >= 0; i--) {

            AuthenticatorSet set = authenticatorSets.get(i);

            for(int j = set.aaids.size() - 1; j >= 0; j--) {

                String aaid = set.aaids.get(j);

                int tcDisplay = AuthenticatorStore.getInstance().getAuthenticator(aaid).getTcDisplay();

                if(tcDisplay != 0) {
                    set.transactionAaid = aaid;
                    break;
                }
            }

            // Stops after the first set that received a mark, leaving every earlier set's
            // transactionAaid null.
            if(set.getTransactionAaid() != null) {
                break;
            }
        }
    }
}

/*
 * Holds the shared state of a registration run: one entry per AAID in the given authenticator set,
 * each holding its resolved binding, plus the session and callback that subclasses read through
 * the getters. startRegistration must run first; until it does, session and listener are null and
 * the entry list is empty.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.authenticator.AbstractAuthenticatorOperation;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.ClientAuthenticatorBinding;
import com.qualevik.fido.client.sdk.authenticator.RegistrationOperation;
import com.qualevik.fido.client.sdk.authenticator.RegistrationRequestHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class RegistrationTaskBase<T extends AuthenticatorWrapper> extends AbstractAuthenticatorOperation implements RegistrationOperation {

    private RegistrationRequestHolder session;
    private RegistrationOperation.RegistrationCallback listener;

    private List<RegisteredAuthenticator<T>> entries;

    public RegistrationTaskBase() {
        this.entries = new ArrayList<>();
    }

    @Override
    public void startRegistration(AuthenticatorSet authenticatorSet, RegistrationRequestHolder session, RegistrationOperation.RegistrationCallback registrationCallback) {
        for (String aaid : authenticatorSet.getAaids()) {
            ClientAuthenticatorBinding binding;

            try {
                binding = this.findAuthenticator(authenticatorSet, aaid);
            } catch (Exception e) {
                // If any AAID cannot be resolved, the callback gets UNEXPECTED_ERROR and the
                // method returns without storing the set, session or callback, but entries added
                // for earlier AAIDs stay in the list.
                registrationCallback.onError(com.qualevik.fido.client.sdk.core.Error.UNEXPECTED_ERROR);
                return;
            }

            RegisteredAuthenticator entry = new RegisteredAuthenticator<>();
            entry.binding = binding;
            this.entries.add(entry);
        }

        this.setAuthenticatorSet(authenticatorSet);
        this.session = session;
        this.listener = registrationCallback;
    }

    protected RegistrationRequestHolder getSession() {
        return this.session;
    }

    protected RegistrationOperation.RegistrationCallback getListener() {
        return this.listener;
    }

    /**
     * Returns the live list; entries follow the order in which the set returned its AAIDs.
     */
    protected List<RegisteredAuthenticator<T>> getEntries() {
        return this.entries;
    }
}

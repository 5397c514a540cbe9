/*
 * Base for authentication operations. startAuthentication resolves a client binding for every AAID
 * in the given set and queues one SignedAssertionHolder per binding. It then records the set,
 * request context and UI callback. Subclasses read these back through the protected getters to
 * drive the actual authentication.
 */
package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.authenticator.AbstractAuthenticatorOperation;
import com.qualevik.fido.client.sdk.authenticator.AuthenticationOperation;
import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.ClientAuthenticatorBinding;
import com.qualevik.fido.client.sdk.core.Error;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for UAF auth operations.
 *
 * @param <T> the type of the authenticator
 */
public abstract class UafOperationActivity<T extends AuthenticatorWrapper> extends AbstractAuthenticatorOperation implements AuthenticationOperation {

    /**
     * Null until startAuthentication completes without a binding failure.
     */
    private AuthenticationRequestParams operationContext;

    private AuthenticationOperation.AuthenticationUiCallback callback;
    /**
     * Created once per instance and only appended to, so calling startAuthentication twice
     * accumulates holders from both calls.
     */
    private List<SignedAssertionHolder<T>> pendingRequests = new ArrayList<>();

    @Override
    public void startAuthentication(AuthenticatorSet authenticatorSet,
                                    AuthenticationRequestParams operationContext,
                                    AuthenticationUiCallback callback) {

        // Holders are added in the order the set returns its AAIDs.
        for (String aaid : authenticatorSet.getAaids()) {

            ClientAuthenticatorBinding binding;

            try {

                binding = findAuthenticator(authenticatorSet, aaid);

            } catch (Exception e) {

                // One lookup failure aborts the whole start. Holders added earlier stay in the
                // list, and the context and callback stay unset.
                callback.onError(Error.UNEXPECTED_ERROR);

                return;
            }

            SignedAssertionHolder<T> signedAssertionHolder = new SignedAssertionHolder<>();
            signedAssertionHolder.binding = binding;

            pendingRequests.add(signedAssertionHolder);
        }

        // Reached only after every AAID has a binding.
        setAuthenticatorSet(authenticatorSet);

        this.operationContext = operationContext;
        this.callback = callback;
    }

    protected AuthenticationRequestParams getContext() {

        return operationContext;
    }

    protected AuthenticationUiCallback getCallback() {

        return callback;
    }

    protected List<SignedAssertionHolder<T>> getPendingRequests() {

        // Returns the live list, so subclass changes affect the queued holders directly.
        return pendingRequests;
    }
}

/*
 * Base for an authenticator manager. It keeps the authenticator bindings it owns, keyed by AAID,
 * and runs registration, authentication and deregistration through operation objects that
 * subclasses create. Each start method creates a fresh operation, records it as the current one
 * and then starts it. As a result, cancelAuthenticationUI and startOperation act on whichever
 * operation was started most recently.
 */
package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.auth.AuthenticationResponseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * An authenticator manager manages one or more authenticators.
 */
public abstract class AbstractAuthenticatorManager<T extends AuthenticatorWrapper> implements UafClient {

    private ClientOperation authenticatorOperation;

    /**
     * Keyed by AAID; adding a binding whose AAID is already present replaces the earlier binding.
     */
    private Map<String, ClientAuthenticatorBinding<T>> authenticators = new HashMap<>();

    @Override
    public ClientAuthenticatorBinding<T>[] getAuthenticators() {
        // Builds a new array of the bindings in HashMap iteration order, which is unspecified.
        return (ClientAuthenticatorBinding<T>[])authenticators.values().toArray((ClientAuthenticatorBinding<T>[])new ClientAuthenticatorBinding[authenticators.size()]);
    }

    @Override
    public void addAuthenticator(ClientAuthenticatorBinding authenticator) {
        authenticators.put(authenticator.getAuthenticator().getAuthenticator().getAaid(), authenticator);
    }

    @Override
    public ClientAuthenticatorBinding<T> getAuthenticator(String aaid) {
        return authenticators.get(aaid);
    }

    protected abstract RegistrationOperation createRegistrationProcessor();

    protected abstract AuthenticationOperation createAuthenticationProcessor();

    protected abstract DeregistrationOperation createDeregistrationProcessor();

    @Override
    public void startRegistration(AuthenticatorSet authenticatorSet, RegistrationRequestHolder registrationRequestHolder, RegistrationOperation.RegistrationCallback registrationCallback) {

        RegistrationOperation registrationProcessor = createRegistrationProcessor();

        // Recorded before the operation starts, so calls made while it is starting already reach
        // it.
        this.authenticatorOperation = registrationProcessor;

        registrationProcessor.startRegistration(authenticatorSet, registrationRequestHolder, registrationCallback);
    }

    @Override
    public void startAuthentication(AuthenticatorSet authenticatorSet, AuthenticationRequestParams authenticationRequestParams, AuthenticationOperation.AuthenticationUiCallback authenticationUiCallback) {

        AuthenticationOperation authenticationProcessor = createAuthenticationProcessor();

        this.authenticatorOperation = authenticationProcessor;

        authenticationProcessor.startAuthentication(authenticatorSet, authenticationRequestParams, authenticationUiCallback);
    }

    @Override
    public void startDeregistration(DeregistrationParams params, DeregistrationOperation.DeregistrationCallback callback) {

        // The created processor must also implement AuthenticationResponseHandler. It is handed
        // this manager through onResponse before deregistration starts, and any other type fails
        // with ClassCastException.
        DeregistrationOperation deregistrationProcessor = createDeregistrationProcessor();

        this.authenticatorOperation = deregistrationProcessor;

        ((AuthenticationResponseHandler)deregistrationProcessor).onResponse(this);

        deregistrationProcessor.startDeregistration(params, callback);
    }

    @Override
    public void cancelAuthenticationUI() {
        if(this.authenticatorOperation != null) {
            this.authenticatorOperation.cancelAuthenticationUI();
        }
    }

    @Override
    public void startOperation(int operationId, String parameters, ClientOperation.ErrorCallback errorCallback) {

        // When no operation has been started yet, the error callback is invoked with a null error
        // instead.
        if(this.authenticatorOperation != null) {
            this.authenticatorOperation.startOperation(operationId, parameters, errorCallback);
        }
        else {
            errorCallback.onError(null);
        }
    }
}

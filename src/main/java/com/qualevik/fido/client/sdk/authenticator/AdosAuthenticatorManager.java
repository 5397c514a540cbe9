/*
 * Manager for the embedded ADoS authenticators. It reports the ADoS client type and a fixed ID,
 * and creates the ADoS registration, authentication and deregistration operations for the base
 * class to run.
 */
package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.auth.AdosAuthenticationSession;
import com.qualevik.fido.client.sdk.dereg.KeyDeregistrar;
import com.qualevik.fido.client.sdk.reg.AdosRegistrationTask;

/**
 * A client that represents an ADoS authenticator manager.
 */
public class AdosAuthenticatorManager extends AbstractAuthenticatorManager<AdosAuthenticatorWrapper> {

    /**
     * Discovers the supported ADoS factors and registers a manager along with its authenticators
     * by delegating to AdosAuthenticatorRegistrar.
     */
    public static void registerEmbeddedAuthenticators() {
        AdosAuthenticatorRegistrar adosAuthenticatorRegistrar = new AdosAuthenticatorRegistrar();
        adosAuthenticatorRegistrar.registerAuthenticators();
    }

    public static String ADOS_MANAGER_ID = "ADoSAuthenticatorManager";

    @Override
    public UafClient.ClientType getType() {
        return ClientType.ADoS;
    }

    @Override
    public String getId() {
        return ADOS_MANAGER_ID;
    }

    @Override
    public RegistrationOperation createRegistrationProcessor() {
        return new AdosRegistrationTask();
    }

    @Override
    protected AuthenticationOperation createAuthenticationProcessor() {
        return new AdosAuthenticationSession();
    }

    @Override
    protected DeregistrationOperation createDeregistrationProcessor() {
        return new KeyDeregistrar();
    }

}

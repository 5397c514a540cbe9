/*
 * Represents the in-process client for the embedded SDK authenticators under one fixed ID, and
 * supplies the registration, authentication and deregistration processors its base manager uses.
 * registerEmbedded runs EmbeddedAuthenticatorRegistrar, which creates and registers an instance
 * when any factor is supported.
 */
package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.auth.AuthenticationFlow;
import com.qualevik.fido.client.sdk.dereg.KeyDeregistrar;
import com.qualevik.fido.client.sdk.reg.AuthenticatorRegistration;

public class EmbeddedClient extends AbstractAuthenticatorManager<SdkAuthenticatorWrapper> {
    
    // Hard coded ID
    public static String clientId = "EmbeddedAuthenticatorManager";

    /**
     * Each call builds a new registrar, which registers a new client under the same ID.
     */
    public static void registerEmbedded() {
        new EmbeddedAuthenticatorRegistrar().registerAuthenticators();
    }
    
    @Override
    public ClientType getType() {
        return ClientType.Embedded;
    }

    @Override
    public String getId() {
        return clientId;
    }
    
    @Override
    protected RegistrationOperation createRegistrationProcessor() {
        return new AuthenticatorRegistration();
    }

    @Override
    protected AuthenticationOperation createAuthenticationProcessor() {
        return new AuthenticationFlow();
    }

    @Override
    protected DeregistrationOperation createDeregistrationProcessor() {
        return new KeyDeregistrar();
    }
}

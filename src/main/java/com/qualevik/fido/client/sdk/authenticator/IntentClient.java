/*
 * Wraps one external FIDO client reached through Android intents, as found by ClientDiscovery, and
 * keeps its discovery answer and resolved activity. Its ID is built from the vendor and version in
 * the discovery data. ClientRegistry is keyed by that ID, so a later client with the same vendor
 * and version replaces the earlier one. Operations go to the processors meant for external
 * clients.
 */
package com.qualevik.fido.client.sdk.authenticator;

import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.auth.ExternalAuthenticationHandler;
import com.qualevik.fido.client.sdk.dereg.ClientDeregistrar;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.model.UafClientIdentifier;
import com.qualevik.fido.client.sdk.reg.ClientRegistration;

/**
 * An intent-based FIDO client wrapper.
 */
public class IntentClient extends AbstractAuthenticatorManager<AuthenticatorWrapper> {
    
    private DiscoveryData discoveryData;
    private ResolveInfo resolveInfo;
    private String clientId;

    /**
     * Package-private, so only this package, such as ClientDiscovery, creates instances. The ID is
     * computed here, so discoveryData must not be null.
     */
    IntentClient(DiscoveryData discoveryData, ResolveInfo resolveInfo) {
        this.discoveryData = discoveryData;
        this.resolveInfo = resolveInfo;
        this.clientId = new UafClientIdentifier(discoveryData.getClientVendor(), discoveryData.getClientVersion()).toString();
    }
    
    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }
    
    public DiscoveryData getDiscoveryData() {
        return discoveryData;
    }
    
    @Override
    public ClientType getType() {
        return ClientType.ClientWithIntentInterface;
    }

    @Override
    public String getId() {
        return clientId;
    }

    @Override
    protected RegistrationOperation createRegistrationProcessor() {
        return new ClientRegistration();
    }

    @Override
    protected AuthenticationOperation createAuthenticationProcessor() {
        return new ExternalAuthenticationHandler();
    }

    @Override
    protected DeregistrationOperation createDeregistrationProcessor() {
        return new ClientDeregistrar();
    }

}

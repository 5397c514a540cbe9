/*
 * Discovers the ADoS factors the SDK supports and registers them as FIDO authenticators. One
 * AdosAuthenticatorManager is created and added to the ClientRegistry only when at least one
 * factor is supported. For each factor, a model authenticator is built. It is wrapped, bound to
 * the manager and added to both the manager and the AuthenticatorStore only if the init
 * configuration licenses its AAID; unlicensed factors are logged and skipped. getAaid derives the
 * AAID from the factor and the SDK authenticator's version code.
 */
package com.qualevik.fido.client.sdk.authenticator;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.sdk.authenticator.AdosAuthenticator;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorFactory;

import java.util.List;

/**
 * An ADoS authenticator registrar knows where to find and create an ADoS authenticator.
 */
public class AdosAuthenticatorRegistrar extends EmbeddedAuthenticatorRegistrar {

    /**
     * Register embedded ADoS authenticators as discovered from the SDK.
     * These are added to the UaC Authenticator registry and Per Client Authenticator Registry.
     */
    @Override
    public void registerAuthenticators() {

        Logger.debug("Add ADoS Embedded Authenticators to Registry");

        List<Authenticator.Factor> supportedFactors = AuthenticatorFactory.getSupportedAdosAuthenticators();

        if (supportedFactors.size() > 0) {

            UafClient adosManager = new AdosAuthenticatorManager();
            ClientRegistry.getInstance().register(adosManager);

            for(Authenticator.Factor factor : supportedFactors) {
                Logger.debug("Wrap ADoS embedded SDK ADoS authenticator with factor: " + factor);
                registerAdosAuthenticator(factor, AuthenticatorFactory.getAdosAuthenticator(factor), adosManager);
            }
        }
    }

    private void registerAdosAuthenticator(Authenticator.Factor factor, AdosAuthenticator adosAuthenticator, UafClient manager) {

        com.qualevik.fido.client.sdk.model.Authenticator authenticator = buildAuthenticator(adosAuthenticator, factor);

        // Licensing is checked on the derived AAID, so it depends on the exact string getAaid
        // produces.
        boolean isLicensed = SdkState.getInstance().getInitConfig().isLicensed(authenticator.getAaid());

        if (isLicensed) {
            Logger.debug("Add ADoS embedded authenticator with AAID " + authenticator.getAaid() + " to the registry");

            AdosAuthenticatorWrapper adosAuthenticatorWrapper = new AdosAuthenticatorWrapper(authenticator, adosAuthenticator);
            ClientAuthenticatorBinding authenticatorBinding = new ClientAuthenticatorBinding(manager, adosAuthenticatorWrapper);

            manager.addAuthenticator(authenticatorBinding);
            AuthenticatorStore.getInstance().addEntry(authenticatorBinding);
        }
        else {
            Logger.warn("Embedded authenticator with AAID " + authenticator.getAaid() + " is NOT licensed.");
        }
    }

    @Override
    protected String getAaid(Authenticator sdkAuthenticator, Authenticator.Factor factor) {

        // AAID: D409#{key proof id}{authenticator version}

        String suffix;

        // Factor key proof id hex code (2 digits)
        switch (factor) {

            case FACE:
                suffix = "82";
                break;

            case VOICE:
                suffix = "84";
                break;

            case PASSCODE:
                suffix = "83";
                break;

            default:
                // Any factor other than face, voice and passcode has no code and throws here.
                throw new RuntimeException("Unexpected internal ADoS authenticator factor: " + factor);

        }

        // Authenticator Version Code (2 hex digits)
        suffix += String.format("%02X", sdkAuthenticator.getVersionCode());

        // A face factor with version code 1 yields D409#8201. Version code 26 formats as 1A,
        // giving D409#821A.
        return "D409" + "#" + suffix;
    }
}

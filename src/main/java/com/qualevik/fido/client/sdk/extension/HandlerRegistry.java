/*
 * Builds one process-wide extension manager when the class loads and hands it out through
 * getHandlers. The manager gets three lists: bundle providers, request handlers used as fallbacks,
 * and status processors. It also gets the same settings object that SettingsHolder gives to the
 * individual handlers.
 */
package com.qualevik.fido.client.sdk.extension;

import com.qualevik.fido.client.sdk.ados.DekChainHandler;
import com.qualevik.fido.client.sdk.dereg.ExtensionDeregistrar;
import com.qualevik.fido.client.sdk.extras.CdemExtensionProvider;
import com.qualevik.fido.client.sdk.otp.OtpExtrasProvider;
import com.qualevik.fido.client.sdk.state.AuthenticatorStatus;
import com.qualevik.fido.client.sdk.state.ExtensionProcessor;
import com.qualevik.fido.client.sdk.state.ForceUnlockExtension;
import com.qualevik.fido.client.sdk.state.ReenrolExtension;
import com.qualevik.fido.client.sdk.state.ReenrolRequestProcessor;
import com.qualevik.fido.client.sdk.state.UnlockExtensionHandler;

import java.util.ArrayList;
import java.util.List;

public class HandlerRegistry {

    /**
     * Eager static initialisation creates the manager exactly once, with no locking, so every
     * caller of getHandlers receives the same instance.
     */
    private static HandlerRegistry instance = new HandlerRegistry();
    private ExtensionListener handlers;

    public static ExtensionListener getHandlers() {
        return instance.handlers;
    }

    /**
     * Each list is an ArrayList filled in the order shown, so registration order is preserved for
     * whatever the manager does with it.
     */
    private HandlerRegistry() {
        ExtensionManager handlers = new ExtensionManager();

        List<ExtensionProvider> generators = new ArrayList<>();
        generators.add(new DekChainHandler());
        generators.add(new CdemExtensionProvider());
        generators.add(new OtpExtrasProvider());
        generators.add(new LocationExtension());
        generators.add(new HealthCheckExtension());
        generators.add(new EnvCheckHandler());
        // This unlock handler is registered with force-unlock switched on. Every session handled
        // through this registry therefore uses that mode, not the handler's own default.
        UnlockExtensionHandler unlockExtensionHandler = new UnlockExtensionHandler();
        unlockExtensionHandler.setForceUnlock(true);
        generators.add(unlockExtensionHandler);
        generators.add(new ReenrolRequestProcessor());
        generators.add(new DeviceInfoExtension());
        generators.add(new ExtendedDeviceInfoExtension());
        generators.add(new AuthenticatorMetadataExtension());
        generators.add(new VersionHandler());

        // These handlers implement ExtensionRequestHandler rather than ExtensionProvider, so they
        // reply through a callback instead of returning a bundle. SafetyNetAttestor relies on this
        // because its answer arrives asynchronously.
        List<ExtensionRequestHandler> fallbackGenerators = new ArrayList<>();
        fallbackGenerators.add(new ExtensionDeregistrar());
        fallbackGenerators.add(new SafetyNetAttestor());

        List<ExtensionProcessor> processors = new ArrayList<>();
        processors.add(new ReenrolExtension());
        processors.add(new ForceUnlockExtension());
        processors.add(new AuthenticatorStatus());

        handlers.setGenerators(generators);
        handlers.setStatusExtensions(processors);
        handlers.setFallbackGenerators(fallbackGenerators);
        // Because SettingsHolder always returns the same object, re-initialising the settings
        // later changes what this manager reads, without any re-wiring here.
        handlers.setSettings(SettingsHolder.getSettings());

        this.handlers = handlers;
    }


}

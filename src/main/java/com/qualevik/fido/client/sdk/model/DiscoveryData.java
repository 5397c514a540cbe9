/*
 * Carries what a client reports about itself: the protocol versions it supports, its vendor and
 * version, and the authenticators it offers. It is a plain bean that is filled through setters.
 * Each getter returns the stored reference, so the arrays are shared with whoever set or reads
 * them.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * Information about the client and its available authenticators.
 */
public class DiscoveryData {
    private Version[] supportedUAFVersions;
    private String clientVendor;
    private Version clientVersion;
    /**
     * Stays null until setAvailableAuthenticators is called; nothing here fills it by default.
     */
    private Authenticator availableAuthenticators[];

    /**
     * Getter
     * @return
     */
    public Version[] getSupportedUAFVersions() {
        return supportedUAFVersions;
    }

    /**
     * Setter
     * @param supportedUAFVersions
     */
    public void setSupportedUAFVersions(Version[] supportedUAFVersions) {
        this.supportedUAFVersions = supportedUAFVersions;
    }

    /**
     * Getter
     * @return
     */
    public String getClientVendor() {
        return clientVendor;
    }

    /**
     * Setter
     * @param clientVendor
     */
    public void setClientVendor(String clientVendor) {
        this.clientVendor = clientVendor;
    }

    /**
     * Getter
     * @return
     */
    public Version getClientVersion() {
        return clientVersion;
    }

    /**
     * Setter
     * @param clientVersion
     */
    public void setClientVersion(Version clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * Getter
     * @return
     */
    public Authenticator[] getAvailableAuthenticators() {
        // Returns the stored array itself, so replacing one of its elements changes this object.
        return availableAuthenticators;
    }

    /**
     * Setter
     * @param availableAuthenticators
     */
    public void setAvailableAuthenticators(Authenticator[] availableAuthenticators) {
        // Stores the caller's array as is; Authenticator's copy constructor can supply independent
        // copies first.
        this.availableAuthenticators = availableAuthenticators;
    }
}

/*
 * Holds the parameters for generating an out-of-band OTP: app ID, username, generation mode and
 * authenticator filter, none of which change after construction. Because the constructor is
 * package-private, code outside the package obtains instances through the nested Builder. The
 * builder starts with mode IdentifyWithOTP and filter UnregisteredEmbedded, so a build() after
 * setting only app ID and username still carries those defaults, while app ID and username stay
 * null unless set.
 */
package com.qualevik.fido.client.sdk.core;

public class OOTPGenerationParams {

    private static final IFidoSdk.OOTPGenerationMode defaultMode = IFidoSdk.OOTPGenerationMode.IdentifyWithOTP;
    private static final IFidoSdk.AuthenticatorFilter defaultAuthenticatorFilter = IFidoSdk.AuthenticatorFilter.UnregisteredEmbedded;

    private final String appID;
    private final String username;
    private final IFidoSdk.OOTPGenerationMode mode;
    private final IFidoSdk.AuthenticatorFilter authenticatorFilter;

    /**
     * Stores the arguments exactly as given, with no null checks; defaults come only from the
     * Builder.
     */
    OOTPGenerationParams(String appID, String username, IFidoSdk.OOTPGenerationMode mode, IFidoSdk.AuthenticatorFilter authenticatorFilter) {
        this.appID = appID;
        this.username = username;
        this.mode = mode;
        this.authenticatorFilter = authenticatorFilter;
    }

    public String getAppID() {
        return appID;
    }

    public String getUsername() {
        return username;
    }

    public IFidoSdk.OOTPGenerationMode getMode() {
        return mode;
    }

    public IFidoSdk.AuthenticatorFilter getAuthenticatorFilter() {
        return authenticatorFilter;
    }

    public static class Builder {
        private String appID;
        private String username;
        private IFidoSdk.OOTPGenerationMode mode = defaultMode;
        private IFidoSdk.AuthenticatorFilter authenticatorFilter = defaultAuthenticatorFilter;

        public Builder setAppID(String appID) {
            this.appID = appID;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setMode(IFidoSdk.OOTPGenerationMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setAuthenticatorFilter(IFidoSdk.AuthenticatorFilter authenticatorFilter) {
            this.authenticatorFilter = authenticatorFilter;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * yield several differing objects.
         */
        public OOTPGenerationParams build() {
            return new OOTPGenerationParams(appID, username, mode, authenticatorFilter);
        }

    }

}

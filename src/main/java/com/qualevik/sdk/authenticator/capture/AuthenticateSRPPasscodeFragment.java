package com.qualevik.sdk.authenticator.capture;

/**
 * Passcode verification under the SRP passcode rules.
 */
public class AuthenticateSRPPasscodeFragment extends AuthenticatePasscodeFragment {

    @Override
    protected void readExtensions() {
        setPasscodeRestrictionsManager(new SRPPasscodeRestrictionsManager(this));
    }
}

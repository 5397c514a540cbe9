package com.qualevik.sdk.authenticator.capture;

/**
 * Passcode enrolment under the SRP passcode rules.
 */
public class RegisterSRPPasscodeFragment extends RegisterPasscodeFragment {

    @Override
    protected void readExtensions() {
        setPasscodeRestrictionsManager(new SRPPasscodeRestrictionsManager(this));
    }
}

package com.qualevik.sdk.authenticator;

/**
 * Lets the app supply its own capture screens. A null class means the authenticator's default.
 */
public interface CaptureFragmentFactory {

    Class getRegistrationFragment(Authenticator.Factor factor, Authenticator.Type type);

    Class getAuthenticationFragment(Authenticator.Factor factor, Authenticator.Type type);

    Class getActivity(Authenticator.Type type);

    Class getVerifyAndReenrolFragment(Authenticator.Factor factor, Authenticator.Type type);

    Class getExtraAuthenticationFragment(Authenticator.Factor factor, Authenticator.Type type, String id);
}

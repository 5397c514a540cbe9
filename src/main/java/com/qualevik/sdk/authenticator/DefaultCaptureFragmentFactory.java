/*
 * Returns null from every CaptureFragmentFactory method, so each authenticator falls back to its
 * default screens. This serves where a factory must be passed but no custom screens exist.
 */
package com.qualevik.sdk.authenticator;

/**
 * Supplies no screens of its own, so every authenticator uses its defaults.
 */
public class DefaultCaptureFragmentFactory implements CaptureFragmentFactory {

    @Override
    public Class getRegistrationFragment(Authenticator.Factor factor, Authenticator.Type type) {
        return null;
    }

    @Override
    public Class getAuthenticationFragment(Authenticator.Factor factor, Authenticator.Type type) {
        return null;
    }

    @Override
    public Class getActivity(Authenticator.Type type) {
        return null;
    }

    @Override
    public Class getVerifyAndReenrolFragment(Authenticator.Factor factor, Authenticator.Type type) {
        return null;
    }

    @Override
    public Class getExtraAuthenticationFragment(Authenticator.Factor factor, Authenticator.Type type, String id) {
        return null;
    }
}

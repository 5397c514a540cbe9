package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class UserVerificationMatcher implements AuthenticatorMatcher {

    /** The USER_VERIFY_ALL flag: all the other methods of the criteria are required together. */
    private static final long USER_VERIFY_ALL = 0x400;

    /**
     * A null value means no constraint. With USER_VERIFY_ALL the authenticator must verify the
     * user by every other method of the criteria; without it, by one of them.
     */
    @Override
    public boolean matches(Authenticator options, MatchCriteria request, Bundle bundle) {
        if (request.userVerification == null) {
            return true;
        }

        long required = request.userVerification;
        long offered = options.getUserVerification();
        if ((required & USER_VERIFY_ALL) != 0) {
            required &= ~USER_VERIFY_ALL;
            return (offered & required) == required;
        }
        return (offered & required) != 0;
    }

    @Override
    public void initialize(Bundle parameters) {
        // no-op
    }
}

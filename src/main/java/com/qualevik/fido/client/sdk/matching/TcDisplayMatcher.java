package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class TcDisplayMatcher implements AuthenticatorMatcher {

    /**
     * A null value means no constraint. Otherwise the authenticator's transaction confirmation
     * display and the criteria only need to share one bit.
     */
    @Override
    public boolean matches(Authenticator options, MatchCriteria request, Bundle bundle) {
        if (request.tcDisplay == null) {
            return true;
        }

        return (options.getTcDisplay() & request.tcDisplay) != 0;
    }

    @Override
    public void initialize(Bundle parameters) {
        // no-op
    }
}

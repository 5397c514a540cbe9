package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class VendorIdMatcher implements AuthenticatorMatcher {

    /**
     * A null vendor list means no constraint. Otherwise the vendor part of the AAID (before '#')
     * must be one of the listed vendor IDs, compared ignoring case.
     */
    @Override
    public boolean matches(Authenticator options, MatchCriteria request, Bundle bundle) {
        if (request.vendorID == null) {
            return true;
        }

        String vendor = options.getAaid().split("#")[0];
        for (String vendorId : request.vendorID) {
            if (vendor.equalsIgnoreCase(vendorId)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void initialize(Bundle parameters) {
        // no-op
    }
}

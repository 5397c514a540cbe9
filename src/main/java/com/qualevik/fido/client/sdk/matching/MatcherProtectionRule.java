/*
 * Passes an authenticator when the criteria set no matcherProtection, or when its
 * matcherProtection bits share at least one bit with the requested ones.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class MatcherProtectionRule implements AuthenticatorMatcher {

    @Override
    public void initialize (Bundle attributes) {}

    @Override
    public boolean matches (Authenticator authenticator, MatchCriteria criteria, Bundle attributes) {
        if (criteria.matcherProtection == null ) {
            return true;
        }
        // Example: 0x05 & 0x01 = 0x01 matches, while 0x02 & 0x04 = 0 fails.
        if ((authenticator.getMatcherProtection() & criteria.matcherProtection) != 0) {
            return true;
        } else {
            return false;
        }
    }
}

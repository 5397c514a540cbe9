/*
 * Passes an authenticator when the criteria set no keyProtection, or when its keyProtection bits
 * share at least one bit with the requested ones.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class KeyProtectionRule implements AuthenticatorMatcher {

    @Override
    public void initialize (Bundle attributes) {}

    @Override
    public boolean matches (Authenticator authenticator, MatchCriteria criteria, Bundle attributes) {
        if ( criteria.keyProtection == null ) {
            return true;
        }
        // Example: 0x06 & 0x02 = 0x02 matches, while 0x04 & 0x01 = 0 fails.
        if ((authenticator.getKeyProtection() & criteria.keyProtection) != 0) {
            return true;
        } else {
            return false;
        }
    }
}

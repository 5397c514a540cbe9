/*
 * Optionally restricts matching to hardware-protected keys, based on a keystore setting read when
 * the matcher is initialized.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class KeystoreHardwareMatcher implements AuthenticatorMatcher {
    /**
     * Stays false until initialize runs, so an uninitialized matcher accepts every authenticator.
     */
    boolean hardwareOnly;

    public KeystoreHardwareMatcher() {
    }

    @Override
    public void initialize(Bundle parameters) {
        // A missing setting defaults to "false", and parseBoolean treats any value other than
        // "true", in any case, as false.
        String hwOnlySetting = SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.keystore.hardware.only", "false");
        hardwareOnly = Boolean.parseBoolean(hwOnlySetting);
    }

    @Override
    public boolean matches(Authenticator options, MatchCriteria request, Bundle bundle) {
        // bit 0x02 of the key protection flags marks hardware-protected keys
        return (!hardwareOnly || (options.getKeyProtection() & 2) != 0);
    }
}

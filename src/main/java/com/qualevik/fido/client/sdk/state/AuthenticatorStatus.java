/*
 * Reports the lock state and key counters of each enrolled embedded authenticator as string
 * entries in a Bundle. process checks an enable flag read from settings, walks the embedded
 * authenticators held by AuthenticatorStore, and looks up keys for each AAID using the request's
 * userId and requestId. It maps the authenticator's lock state onto LockState and hands the first
 * matching key to putStatus, which writes the entries. An authenticator with no matching keys adds
 * nothing to the bundle.
 */
package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.ClientAuthenticatorBinding;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;

/**
 * The authenticator status extension processor.
 */
public class AuthenticatorStatus implements ExtensionProcessor {

    /**
     * putStatus writes these names through toString, so a bundle reader sees exactly "AVAIL",
     * "TEMP_BLOCK" or "PERM_BLOCK".
     */
    private enum LockState {
        AVAIL,
        TEMP_BLOCK,
        PERM_BLOCK,
    }

    @Override
    public Bundle process(AuthenticationRequestParams request) {

        // A disabled extension returns null. An enabled one with no embedded authenticators
        // returns an empty Bundle, so callers must handle both results.
        if (isEnabled() == false) {

            //If SDK property set to disabled, then return without processing
            return null;
        }

        Bundle bundle = new Bundle();

        ClientAuthenticatorBinding[] embeddedList = AuthenticatorStore.getInstance().getEntriesByType(UafClient.ClientType.Embedded);

        // A null list is handled like an empty one, and the empty Bundle is returned.
        if (embeddedList != null) {

            for (ClientAuthenticatorBinding item : embeddedList) {

                // The cast assumes every Embedded entry wraps an SdkAuthenticatorWrapper; any
                // other type throws ClassCastException and ends the whole call.
                SdkAuthenticatorWrapper authenticator = (SdkAuthenticatorWrapper) item.getAuthenticator();

                KeyRecord[] keys = SdkState.getInstance().getSettings().findByAaidAppIdAndUsername(authenticator.getAuthenticator().getAaid(), request.userId, request.requestId);

                // The lookup result is used directly, so it is expected to be a non-null array.
                if (keys.length == 0) {

                    //Not enrolled so should not be part of the response
                    continue;
                }

                LockState state;
                switch (authenticator.getSdkAuthenticator().getLockState()) {

                    case UNLOCKED:
                        state = LockState.AVAIL;
                        break;

                    case PERMANENT:
                        state = LockState.PERM_BLOCK;
                        break;

                    case TEMPORARY:
                        state = LockState.TEMP_BLOCK;
                        break;

                    // Any other lock state throws, and the whole call fails with no partial
                    // bundle, even if earlier authenticators were already written.
                    default:
                        String message = "Unknown authenticator lock state: " + authenticator.getSdkAuthenticator().getLockState();
                        Logger.error(message);
                        throw new RuntimeException(message);
                }

                // Only the first key is reported. With two matching keys, the counters of keys[1]
                // never appear.
                putStatus(state, authenticator, keys[0], bundle);
            }
        }

        return bundle;
    }

    /**
     * Determines if the extension is enabled or disabled.
     * @return true if the extension is enabled, otherwise false.
     */
    protected boolean isEnabled() {

        // The setting defaults to "true", so a missing entry leaves the extension enabled.
        // parseBoolean accepts only "true" in any case, so a value such as "yes" or "1" disables
        // it.
        return Boolean.parseBoolean(SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.authenticatorStatus.enabled", "true"));
    }

    protected void putStatus(LockState state, SdkAuthenticatorWrapper authenticator, KeyRecord keyRecord, Bundle bundle) {

        // Keys take the form com.qualevik.status.<aaid>.<keyId>.<field>. lockedUntil is written only
        // for TEMP_BLOCK. Both counters are always written as decimal strings.
        String extensionId = "com.qualevik.status." + authenticator.getAuthenticator().getAaid() + "." + keyRecord.getKeyId() + ".";
        bundle.putString(extensionId + "state", state.toString());
        if (state == LockState.TEMP_BLOCK) {

            bundle.putString(extensionId + "lockedUntil", new Long(authenticator.getSdkAuthenticator().isLockedUntil()).toString());
        }
        bundle.putString(extensionId + "unlockCounter", new Integer(keyRecord.getUnlockCounter()).toString());
        bundle.putString(extensionId + "reenrolCounter", new Integer(keyRecord.getReenrolCounter()).toString());
    }
}

/*
 * Unlocks an SDK-managed embedded authenticator on the app's own request and reports authenticator
 * lock state. Both public methods first require an active SdkState, then resolve the AAID through
 * findAuthenticator. That method throws for an AAID unknown to the AuthenticatorStore and yields
 * null for a non-embedded one. reenrol ties the unlock to a stored key record for the user and
 * app, hands the authenticator a fresh random value and, on success, bumps and saves that record's
 * unlock counter.
 */
package com.qualevik.fido.client.sdk.state;

import android.util.Base64;

import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.authenticator.Authenticator;

public class AuthenticatorUnlocker implements LockStatusManager {

    public AuthenticatorUnlocker() {
    }

    /**
     * Returns quietly when the authenticator is already unlocked or rejects the random as a
     * repeat. It throws for an inactive SDK, an unmanaged or ADoS authenticator, no matching key,
     * or a failing unlock call.
     */
    @Override
    public void reenrol(String aaid, String userName, String appId) {

        Logger.debug("Process unlock request. AAID: " + aaid + ", User: " + userName + ", appId: " + appId);

        if (!SdkState.getInstance().isActive()) {
            throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
        }

        Authenticator authenticator = findAuthenticator(aaid);

        // Don't process unlock requests for non-Embedded authenticators
        if (authenticator == null) {
            throw new RuntimeException("The authenticator with AAID " + aaid + " is not managed by the SDK and therefore does not support unlocking.");
        }
        if (authenticator.getType() == Authenticator.Type.ADOS) {
            throw new RuntimeException("The authenticator with AAID " + aaid + " is an ADoS authenticator and therefore does not support unlocking.");
        }

        // Don't process unlock requests for authenticators which are not locked
        if (authenticator.getLockState() == Authenticator.Lock.UNLOCKED) {
            Logger.debug("Authenticator with AAID: " + aaid + " is not locked. Unlock request ignored.");
            return;
        }

        // If appId is not specified, use facet ID
        if (appId == null || appId.length() == 0) {
            // An empty string is treated like null, so the facet ID of the SDK context becomes the
            // app ID used in the key lookup below.
            appId = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
            Logger.debug("appId is null. Set to facet ID: " + appId);
        }

        // Lookup server registration to make sure unlock request is for a valid user
        KeyRecord[] recordArray = SdkState.getInstance().getSettings().findByAaidAppIdAndUsername(aaid, appId, userName);
        // The lookup is the check that this user holds a registration for this authenticator and
        // app; without one no unlock is attempted.
        if (recordArray.length == 0) {
            Logger.error("Key corresponding to unlock request not found. AAID: " + aaid + ", User: " + userName + ", appId: " + appId);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }
        // When several records match, only the first gets its counter bumped.
        KeyRecord registration = recordArray[0];

        // Generate random for unlock request
        byte[] random = null;
        try {
            // Eight bytes encode to an 11-character Base64 string, since padding and wrapping are
            // turned off (64 bits at 6 per character, rounded up).
            random = CryptoUtils.randomBytes(8);
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate unlock random.");
        }

        boolean unlockSuccessful = false;
        try {
            // A false result means the authenticator treated this random as a repeat, which is
            // handled below as an ignored request rather than an error.
            unlockSuccessful = authenticator.unlock(Base64.encodeToString(random,  Base64.NO_WRAP | Base64.NO_PADDING));
        } catch (Exception e) {
            Logger.error("Failed to unlock authenticator with AAID: " + aaid + ".");
            Logger.error(Logger.stackTraceToString(e));
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }

        // Check if request was duplicate random value
        if (! unlockSuccessful) {
            Logger.debug("Duplicate unlock request made for : " + aaid + ". Unlock request ignored.");
            return;
        }

        // Successfully unlocked -> increment unlock counter
        registration.setUnlockCounter(registration.getUnlockCounter() + 1);
        // The counter is written back only after a successful unlock, so ignored or failed
        // requests leave the stored record unchanged.
        SdkState.getInstance().getSettings().update(registration);
        Logger.debug("Unlock succeeded.");
    }

    /**
     * Unknown is returned only for AAIDs that exist but are not embedded; an AAID missing from the
     * store makes findAuthenticator throw instead.
     */
    @Override
    public IFidoSdk.LockStatus getLockStatus(String aaid) {

        if (!SdkState.getInstance().isActive()) {
            throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
        }

        // Get authenticator instance for specified AAID - null for non-Embedded authenticators
        Authenticator authenticator = findAuthenticator(aaid);

        if (authenticator == null) {
            return IFidoSdk.LockStatus.Unknown;
        }

        if (authenticator.isLocked()) {
            return IFidoSdk.LockStatus.Locked;
        } else {
            return IFidoSdk.LockStatus.Unlocked;
        }
    }
    
    /**
     * For an embedded AAID the store record must be a SdkAuthenticatorWrapper, or the cast throws
     * ClassCastException.
     */
    protected Authenticator findAuthenticator(String aaid) {
        UafClient.ClientType authenticatorType = AuthenticatorStore.getInstance().getAuthenticatorType(aaid);
        if (authenticatorType == null) {
            throw new RuntimeException("An authenticator with AAID " + aaid + " was not found on this device.");
        }
        if (authenticatorType != UafClient.ClientType.Embedded) {
            return null;
        } else {
            SdkAuthenticatorWrapper sdkAuthenticatorWrapper = (SdkAuthenticatorWrapper) AuthenticatorStore.getInstance().getRecord(aaid);
            return sdkAuthenticatorWrapper.getSdkAuthenticator();
        }
    }

}

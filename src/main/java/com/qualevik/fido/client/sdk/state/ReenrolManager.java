package com.qualevik.fido.client.sdk.state;

import android.util.Base64;

import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;
import com.qualevik.sdk.authenticator.Authenticator;

/**
 * This class can be used to reenrol an authenticator.
 */
public class ReenrolManager implements ReenrolHandler {

    /**
     * Reenrol for an authenticator.
     * @param aaid The AAID of the authenticator to reenrol.
     * @param username The username of the user whose authenticator is to be reenrolled.
     * @param appId The appId bound to the key/device to be reenrolled.
     */
    @Override
    public void reenrol(String aaid, String username, String appId) {

        Logger.debug("Process reenrol request. AAID: " + aaid + ", User: " + username + ", appId: " + appId);

        // Checks run in this order: SDK active, authenticator known, embedded, not ADoS, key
        // record present. Each failure throws before reenroll is attempted.
        if (!SdkState.getInstance().isActive()) {
            throw new UafProcessingException(Error.SDK_NOT_INITIALISED);
        }

        Authenticator authenticator = findAuthenticator(aaid);

        if (authenticator == null){
            throw new RuntimeException("The authenticator with AAID " + aaid + " is not managed by the SDK and therefore does not support reenrol.");
        }

        if (authenticator.getType() == Authenticator.Type.ADOS) {
            throw new RuntimeException("The authenticator with AAID " + aaid + " is an ADoS authenticator and therefore does not support reenrol.");
        }

        // A null or empty appId falls back to the app's facet ID.
        if (appId == null || appId.length() == 0) {
            appId = UafMessageUtils.getFacetId(SdkState.getInstance().getContext());
            Logger.debug("appId is null. Set to facet ID: " + appId);
        }

        KeyRecord[] keyRecords = SdkState.getInstance().getSettings().findByAaidAppIdAndUsername(aaid, appId, username);

        if (keyRecords.length == 0) {
            Logger.error("Key corresponding to reenrol request not found. AAID: " + aaid + ", User: " + username + ", appId: " + appId);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }

        // Only the first matching record's counter is incremented.
        KeyRecord keyRecord = keyRecords[0];
        byte[] random;
        try {
            // Eight random bytes encode to 11 Base64 characters with no padding or line breaks.
            random = CryptoUtils.randomBytes(8);
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate reenrol random.");
        }
        boolean reenrolled;
        try {
            reenrolled = authenticator.reenroll(Base64.encodeToString(random, Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (Exception e) {
            Logger.error("Failed to reenrol authenticator with AAID: " + aaid + ".");
            Logger.error(Logger.stackTraceToString(e));
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }
        if (!reenrolled) { //Returned false because the reenrol request is a duplicate of a previous request.
            Logger.debug("Duplicate reenrol request made for : " + aaid + ". Reenrol request ignored.");
            return;
        }
        // On this path the counter is incremented directly, without waiting for a signed
        // assertion.
        keyRecord.setReenrolCounter(keyRecord.getReenrolCounter() + 1);
        SdkState.getInstance().getSettings().update(keyRecord);
        Logger.debug("Reenrol succeeded.");
    }

    /**
     * Finds the authenticator with the specified AAID.
     * @param aaid The AAID.
     * @return The Authenticator, or null if it is not an embedded authenticator.
     */
    protected Authenticator findAuthenticator(String aaid) {
        // An unknown AAID throws. A non-embedded authenticator returns null, which reenrol reports
        // as not managed by the SDK.
        UafClient.ClientType type = AuthenticatorStore.getInstance().getAuthenticatorType(aaid);
        if (type == null){
            throw new RuntimeException("An authenticator with AAID " + aaid + " was not found on this device.");
        }
        if (type != UafClient.ClientType.Embedded) return null;
        SdkAuthenticatorWrapper authenticator = (SdkAuthenticatorWrapper) AuthenticatorStore.getInstance().getRecord(aaid);
        return authenticator.getSdkAuthenticator();
    }
}

/*
 * Turns server-sent extensions whose IDs follow com.qualevik.<aaid>.<keyId>.expiryWarning into
 * expiry warnings for a notify result. getExpiryWarnings pulls every matching entry from the
 * extension registry captured at construction, splits each ID into its AAID and key ID, and passes
 * them with the entry's string value to createExpiryWarning. That helper accepts only embedded or
 * ADoS authenticators that have a matching key record and a parseable date. Any failure throws and
 * discards the whole batch.
 */
package com.qualevik.fido.client.sdk.notification;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ExtensionRegistry;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpiryWarningProvider implements ExpiryWarningSource {

    /**
     * Captured once in the constructor and reused by every getExpiryWarnings call.
     */
    private ExtensionRegistry extensionStore;

    public ExpiryWarningProvider() {
        extensionStore = SettingsHolder.getSettings();
    }

    @Override
    public INotifyUafResultCallback.ExpiryWarning[] getExpiryWarnings() throws UafProcessingException {

        String vendorId = "com.qualevik";
        // Matches extension IDs of the form com.qualevik.<aaid>.<keyId>.expiryWarning. The dots in the
        // vendor ID are escaped so they match only literal dots.
        String pattern = "^" + vendorId.replace(".", "\\.") + "\\..*\\..*\\.expiryWarning";

        Bundle expiryWarningExtensions = extensionStore.getMatchingBundle(pattern);

        List<INotifyUafResultCallback.ExpiryWarning> expiryWarnings = new ArrayList<>();
        // An empty bundle yields an empty array, not null.
        for (String extensionId : expiryWarningExtensions.keySet()) {
            String[] warningIdParts = extensionId.split("\\.");

            // The wildcards in the pattern also match dots, so an ID such as
            // com.qualevik.A.B.C.expiryWarning passes the filter but splits into six parts and is
            // rejected here.
            if (warningIdParts.length != 5) {
                Logger.error("Invalid expiry warning extension ID: " + extensionId);
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }

            String aaid = warningIdParts[2];
            String keyId = warningIdParts[3];
            // Bundle.getString gives null when the value is not a string; the parse below then
            // throws, which is reported as PROTOCOL_ERROR.
            String expiryDate = expiryWarningExtensions.getString(extensionId);

            INotifyUafResultCallback.ExpiryWarning expiryWarning = createExpiryWarning(aaid, keyId, expiryDate);
            expiryWarnings.add(expiryWarning);
        }

        return expiryWarnings.toArray(new INotifyUafResultCallback.ExpiryWarning[expiryWarnings.size()]);

    }

    private INotifyUafResultCallback.ExpiryWarning createExpiryWarning(String aaid, String keyId, String expiryDateString) {

        Logger.debug("Process expiry warning. AAID: " + aaid + ", Key ID: " + keyId + ", Expiry date: " + expiryDateString);

        // An AAID that the authenticator store does not know fails with UNEXPECTED_ERROR rather
        // than being skipped.
        UafClient.ClientType authenticatorType = AuthenticatorStore.getInstance().getAuthenticatorType(aaid);
        if (authenticatorType == null) {
            Logger.error("Authenticator corresponding to server expiry warning extension not found. AAID: " + aaid + ". Key ID: " + keyId);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }

        if (authenticatorType == UafClient.ClientType.Embedded
                || authenticatorType == UafClient.ClientType.ADoS) {

            // The key record is only checked for existence; the warning itself carries the store's
            // authenticator for this AAID.
            KeyRecord keyRecord = SdkState.getInstance().getSettings().findByKeyIdAndAaid(aaid, keyId);
            if (keyRecord == null) {
                Logger.error("Key corresponding to server expiry warning extension not found. AAID: " + aaid + ". Key ID: " + keyId);
                throw new UafProcessingException(Error.UNEXPECTED_ERROR);
            }

            // The zone must be given as a numeric offset such as +0100, and a time written without
            // the .SSS milliseconds part fails to parse.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Date expiryDate;
            try {
                expiryDate = dateFormat.parse(expiryDateString);
            } catch (Exception e) {
                Logger.error("Server expiry warning extension contains invalid expiry date: " + expiryDateString);
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }

            Logger.debug("Expiry warning created.");
            return new INotifyUafResultCallback.ExpiryWarning(AuthenticatorStore.getInstance().getAuthenticator(aaid), expiryDate);
        } else {
            // Every other authenticator type ends the call with UNEXPECTED_ERROR.
            Logger.error("Authenticator corresponding to server expiry warning extension is native. AAID: " + aaid + ". Key ID: " + keyId);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }
    }
}

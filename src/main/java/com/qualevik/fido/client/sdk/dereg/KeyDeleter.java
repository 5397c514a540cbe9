/*
 * Deletes one registered key: built-in Embedded or ADoS authenticators deregister the key
 * themselves, then the stored counters for the AAID and key ID are updated whatever the
 * authenticator type. Any exception is logged and rethrown to the caller.
 */
package com.qualevik.fido.client.sdk.dereg;

import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

public class KeyDeleter {

    public static void deleteKey(String aaid, String keyId, String username, DeletionPolicy mode) throws Exception {

        Logger.debug("Attempt to delete key with AAID: " + aaid + " and keyID: " + keyId);

        try {
            //Attempt to deregister with any platform authenticator
            UafClient.ClientType type = AuthenticatorStore.getInstance().getAuthenticatorType(aaid);

            if (type == UafClient.ClientType.Embedded || type == UafClient.ClientType.ADoS) {

                // For these types the record is cast to SdkAuthenticatorWrapper to reach the SDK
                // authenticator.
                SdkAuthenticatorWrapper authenticator = (SdkAuthenticatorWrapper)AuthenticatorStore.getInstance().getRecord(aaid);

                // The internal authenticator takes the decoded key ID, while updateCounters below
                // is given the encoded one.
                String authKeyId = UafMessageUtils.uafDecodeKeyId(keyId);

                Logger.debug("Deregister with internal authenticator. Authenticator keyId: " + authKeyId);

                boolean deleteEnrollmentData = false;
                // Enrollment data is removed only under COULD_DELETE and a setting that defaults
                // to "true"; parseBoolean makes "TRUE" true and any other value, such as "yes",
                // false.
                if(mode == DeletionPolicy.COULD_DELETE) {
                    String deleteEnrollmentDataValue = SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.deleteEnrollmentData", "true");
                    Logger.debug("Delete enrolment data extension value: " + deleteEnrollmentDataValue);
                    deleteEnrollmentData = Boolean.parseBoolean(deleteEnrollmentDataValue);
                }

                authenticator.getSdkAuthenticator().deregister(authKeyId, username, deleteEnrollmentData);
            }

            SdkState.getInstance().getSettings().updateCounters(aaid, keyId);

        } catch (Exception e) {
            Logger.error("Failed to delete key with AAID: " + aaid + " and keyID: " + keyId);
            Logger.error(Logger.stackTraceToString(e));
            throw e;
        }
    }
}

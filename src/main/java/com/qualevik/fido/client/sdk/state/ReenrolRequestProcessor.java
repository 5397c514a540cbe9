/*
 * Applies server-sent reenrol extensions before authentication. provideBundle reads every settings
 * entry whose key has the shape com.qualevik.<aaid>.<keyId>.reenrol, splits the key into AAID and
 * key ID, and passes the entry's value to reenrol as the random. reenrol requires a known Embedded
 * authenticator. Under the Standard choice UI it also requires the AAID to be offered in the
 * request's authenticator sets. It then checks that the key exists, asks the authenticator to
 * reenroll, and on success adds the AAID to request.allowedIds. ReenrolExtension increments the
 * counter only for AAIDs in allowedIds, so it sees these successes only if it runs afterwards.
 */
package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorSet;
import com.qualevik.fido.client.sdk.authenticator.SdkAuthenticatorWrapper;
import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.authenticator.UafSession;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ExtensionProvider;
import com.qualevik.fido.client.sdk.extension.ExtensionRegistry;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;

/**
 * This class processes reenrol requests. The ADoS authenticator is not supported.
 */
public class ReenrolRequestProcessor implements ExtensionProvider {

    /**
     * Every provideBundle call uses the registry instance that SettingsHolder returned when this
     * object was built.
     */
    ExtensionRegistry properties;

    public ReenrolRequestProcessor() {
        properties = SettingsHolder.getSettings();
    }

    /**
     * Process reenrol extensions. For each reenrol extension supplied, validate and then call the
     * {@link #reenrol(String, String, String, AuthenticationRequestParams)} method.
     * @param session The {@link UafSession}. This must be cast to a {@link AuthenticationRequestParams}.
     * @return Always returns null.
     */
    @Override
    public Bundle provideBundle(UafSession session) {
        // Same ID shape as CounterExtensionProcessor: com.qualevik.<aaid>.<keyId>.reenrol. The bundle
        // value is the random passed to the authenticator.
        String namesToMatch = "^" + "com.qualevik".replace(".", "\\.") + "\\..*\\..*\\.reenrol";
        Bundle bundle = properties.getMatchingBundle(namesToMatch);
        for (String extensionId : bundle.keySet()) {
            // For example, "com.qualevik.AB12#0001.a1b2.reenrol" splits into five parts, giving
            // AAID "AB12#0001" and key ID "a1b2". A dot inside the AAID or key ID yields more than
            // five parts and is rejected.
            String[] matcher = extensionId.split("\\.");
            // A malformed entry throws and stops the loop. Entries handled before it keep their
            // reenroll effects.
            if (matcher.length != 5) {
                Logger.error("Invalid reenrol extension ID: " + extensionId);
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            // The session must really be an AuthenticationRequestParams, or the cast throws
            // ClassCastException.
            reenrol(matcher[2], matcher[3], bundle.getString(extensionId), (AuthenticationRequestParams) session);
        }
        return null;
    }


    private void reenrol(String aaid, String keyId, String random, AuthenticationRequestParams request) {

        Logger.debug("Process reenrol request. AAID: " + aaid + ", Key ID: " + keyId + ", Random: " + random);

        UafClient.ClientType type = AuthenticatorStore.getInstance().getAuthenticatorType(aaid);

        // A null type means the store holds no authenticator with this AAID at all.
        if (type == null) {

            Logger.error("Authenticator corresponding to server reenrol extension not found. AAID: " + aaid + ". Key ID: " + keyId);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }

        // Only Embedded authenticators are accepted, because the wrapper cast and the reenroll
        // call below depend on it.
        if (type != UafClient.ClientType.Embedded) {

            Logger.error("Authenticator corresponding to server reenrol extension must be a non-ADoS embedded authenticator. AAID: " + aaid + ". Key ID: " + keyId);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }

        // With the standard choice UI, process only authenticators offered in the request
        if (SdkState.getInstance().getAuthenticatorChoiceUi() == IFidoSdk.AuthenticatorChoiceUI.Standard) {

            // The loop keeps scanning after a match and looks at every AAID in every set. With
            // null authenticatorSets nothing matches, so under the Standard UI each entry is
            // skipped.
            boolean matched = false;

            if (request.authenticatorSets != null) {

                for (AuthenticatorSet authenticatorSet: request.authenticatorSets) {

                    String[] aaids = authenticatorSet.getAaids();
                    for (String s : aaids) {
                        if (s.equals(aaid)) {
                            matched = true;
                        }
                    }
                }
            }

            if (!matched) {
                // An unoffered AAID is skipped silently, unlike the failures above, which throw.
                return;
            }
        }

        // The key is checked before reenroll is called, so a stale key ID never reaches the
        // authenticator.
        if (SdkState.getInstance().getSettings().findByKeyIdAndAaid(aaid, keyId) == null) {

            Logger.error("Key corresponding to server reenrol extension not found. AAID: " + aaid + ". Key ID: " + keyId);
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }

        // This relies on Embedded records being SdkAuthenticatorWrapper instances, just as the
        // type check above guarantees the Embedded kind.
        SdkAuthenticatorWrapper authenticator = (SdkAuthenticatorWrapper) AuthenticatorStore.getInstance().getRecord(aaid);
        boolean reenrolled;
        try {
            reenrolled = authenticator.getSdkAuthenticator().reenroll(random);
        } catch (Exception e) {
            Logger.error("Failed to reenrol authenticator with AAID: " + aaid + ".");
            Logger.error(Logger.stackTraceToString(e));
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }
        if (!reenrolled) { //Returned false because the reenrol request is a duplicate of a previous request.
            Logger.debug("Duplicate reenrol request made for : " + aaid + ". Reenrol request ignored.");
            return;
        }
        // An AAID is added only after a successful, non-duplicate reenroll. Several successful
        // entries for one AAID add it once each.
        request.allowedIds.add(aaid);
        Logger.debug("Reenrol request succeeded.");
    }
}

package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.auth.SignedAssertionHolder;
import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorList;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.ExtensionRegistry;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.tlv.TlvDocument;
import com.qualevik.fido.client.sdk.tlv.TlvInput;
import com.qualevik.fido.client.sdk.tlv.TlvParser;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

import java.io.IOException;

/**
 * This abstract class provides the basis for dealing with 'counter' type extension processing.
 */
public abstract class CounterExtensionProcessor implements ExtensionProcessor {

    /**
     * Read once when the instance is created.
     */
    private ExtensionRegistry extensionRegistry = SettingsHolder.getSettings();

    /**
     * Process a counter type extension. For each extension supplied, validate the parts.
     * @param request The authentication request.
     * @return Always returns null.
     */
    @Override
    public Bundle process(AuthenticationRequestParams request) {

        // Matches IDs shaped like com.qualevik.<aaid>.<keyId>.<name>. For the name "reenrol" the
        // pattern is ^com\.qualevik\..*\..*\.reenrol.
        String namesToMatch = "^" + "com.qualevik".replace(".", "\\.") + "\\..*\\..*\\." + getExtensionName();
        Bundle bundle = extensionRegistry.getMatchingBundle(namesToMatch);
        for (String extensionId : bundle.keySet()) {
            // A split on dots must give exactly five parts, so an AAID or key ID that contains a
            // dot fails the whole request with PROTOCOL_ERROR.
            String[] matcher = extensionId.split("\\.");
            if (matcher.length != 5) {
                Logger.error("Invalid " + getExtensionName() + " extension ID: " + extensionId);
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            // Part 2 is the AAID and part 3 is the key ID.
            postProcess(matcher[2], matcher[3], request);
        }

        return null;
    }

    protected void postProcess(String aaid, String keyId, AuthenticationRequestParams request) {

        Logger.debug("Post process " + getExtensionName() + " request. AAID: " + aaid + ", Key ID: " + keyId);

        // Subclasses decide from the request's ID lists whether this AAID is targeted. If it is
        // not, nothing is updated.
        if (!isRequested(aaid, request)){
            return;
        }

        TlvParser tlvParser = new TlvParser();

        // Searches every signed assertion for one whose AAID and key ID both match, and stops at
        // the first match.
        boolean signed = false;
        for (AuthenticatorList<SignedAssertionHolder> item : request.authenticatorLists) {

            for (SignedAssertionHolder signedAssertionHolder : item.getItems()) {

                byte[] rawResponse = UafMessageUtils.decodeBase64URL(signedAssertionHolder.assertion.assertion);
                TlvInput tlvInput = new TlvInput(rawResponse);
                TlvDocument tlvDocument = null;
                try {
                    tlvDocument = tlvParser.parse(tlvInput, false);
                } catch (IOException e) {
                    // A malformed assertion aborts processing with an unchecked exception.
                    throw new RuntimeException("Unexpected error parsing assertion.", e);
                }
                String signedAaid = new String(tlvDocument.getTags().get(TlvTag.TAG_AAID.value).value);
                // The raw key ID bytes are re-encoded so they compare against the encoded key ID
                // taken from the extension ID.
                String signedKeyId = UafMessageUtils.uafEncodeKeyId(tlvDocument.getTags().get(TlvTag.TAG_KEYID.value).value);

                if (signedAaid.equals(aaid) && signedKeyId.equals(keyId)) {

                    signed = true;
                    break;
                }
            }

            if (signed) {

                break;
            }
        }

        // The counter changes only if this key actually signed in this response. A signed key with
        // no local record fails the request with UNEXPECTED_ERROR.
        if (signed) {

            KeyRecord keyRecord = SdkState.getInstance().getSettings().findByKeyIdAndAaid(aaid, keyId);
            if (keyRecord == null) {

                Logger.error("Key corresponding to server " + getExtensionName() + " extension not found. AAID: " + aaid + ". Key ID: " + keyId);
                throw new UafProcessingException(Error.UNEXPECTED_ERROR);
            }

            updateKey(keyRecord);
        }
    }

    /**
     * Gets the name of the extension.
     * @return The name of the extension.
     */
    protected abstract String getExtensionName();

    /**
     * Update a key.
     * @param key The key.
     */
    protected abstract void updateKey(KeyRecord key);

    /**
     * Determine whether or not this extension has been requested.
     * @param aaid The AAID.
     * @param request The authentication request.
     * @return true if this extension has been requested otherwise false.
     */
    protected abstract boolean isRequested(String aaid, AuthenticationRequestParams request);
}

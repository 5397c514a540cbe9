package com.qualevik.fido.client.sdk.state;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;

/**
 * The reenrol extension processor.
 */
public class ReenrolExtension extends CounterExtensionProcessor {

    /**
     * Matched against extension IDs ending in ".reenrol".
     */
    private final static String EXTENSION_NAME = "reenrol";

    /**
     * Updates the reenrol counter for the key.
     */
    @Override
    protected void updateKey(KeyRecord keyRecord) {

        // Adds one for each signed response, e.g. 0 becomes 1. The record is persisted
        // immediately.
        keyRecord.setReenrolCounter(keyRecord.getReenrolCounter() + 1);
        SdkState.getInstance().getSettings().update(keyRecord);
        Logger.debug("Reenrol counter updated.");
    }

    /**
     * Returns true if the AAID is in the allowed list.
     * @param aaid The AAID.
     * @param request The authentication request.
     * @return true if the AAID is in the allowed list, otherwise false.
     */
    @Override
    protected boolean isRequested(String aaid, AuthenticationRequestParams request) {

        // ReenrolRequestProcessor adds the AAID to allowedIds after a successful reenrol, and that
        // is what lets this update apply.
        return request.allowedIds.contains(aaid);
    }

    @Override
    protected String getExtensionName() {

        return EXTENSION_NAME;
    }
}

package com.qualevik.fido.client.sdk.state;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.log.Logger;

/**
 * The force unlock extension processor.
 */
public class ForceUnlockExtension extends CounterExtensionProcessor {

    /**
     * Matched against extension IDs ending in ".forceUnlock".
     */
    private final static String EXTENSION_NAME = "forceUnlock";
    /**
     * Updates the unlock counter for the key.
     */
    @Override
    protected void updateKey(KeyRecord keyRecord) {

        // Adds one for each signed response, e.g. 2 becomes 3. The record is persisted
        // immediately.
        keyRecord.setUnlockCounter(keyRecord.getUnlockCounter() + 1);
        SdkState.getInstance().getSettings().update(keyRecord);
        Logger.debug("Unlock counter updated.");
    }

    /**
     * Returns true if the AAID is in the denied list.
     * @param aaid The AAID.
     * @param request The authentication request.
     * @return true if the AAID is in the denied list, otherwise false.
     */
    @Override
    protected boolean isRequested(String aaid, AuthenticationRequestParams request) {

        // Applies only when the AAID appears in the request's denied IDs.
        return request.deniedIds.contains(aaid);
    }

    @Override
    protected String getExtensionName() {

        return EXTENSION_NAME;
    }
}

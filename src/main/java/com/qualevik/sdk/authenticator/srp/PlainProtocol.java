/*
 * Sends the passcode as its bytes in the platform default charset, ignores the other arguments,
 * and always accepts mutual authentication.
 */
package com.qualevik.sdk.authenticator.srp;

import android.os.Bundle;

public class PlainProtocol implements Protocol {

    @Override
    public byte[] getPayload(String passcode, Bundle extensions, boolean registration) {
        return passcode.getBytes();
    }

    @Override
    public boolean verifyMutual(Bundle extensionsIn, Bundle extensionsOut) {
        return true;
    }
}

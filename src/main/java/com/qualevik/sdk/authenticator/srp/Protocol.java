/*
 * Contract for turning a passcode into a payload and for checking the server's
 * mutual-authentication reply.
 */
package com.qualevik.sdk.authenticator.srp;

import android.os.Bundle;

public interface Protocol {

    byte[] getPayload(String passcode, Bundle extensions, boolean registration);

    boolean verifyMutual(Bundle extensionsIn, Bundle extensionsOut);

}

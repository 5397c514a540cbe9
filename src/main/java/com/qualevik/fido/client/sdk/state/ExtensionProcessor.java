package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;

/**
 * This interface is used to process FIDO extensions.
 */
public interface ExtensionProcessor {

    /**
     * Process an extension.
     * @param request The authentication request.
     * @return A {@link Bundle} containing the keys and values of the extension, or null.
     */
    Bundle process(AuthenticationRequestParams request);
}

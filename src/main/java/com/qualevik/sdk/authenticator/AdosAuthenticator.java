package com.qualevik.sdk.authenticator;

import android.os.Bundle;
import androidx.annotation.Nullable;

/**
 * Adds a failure hook to DynamicAuthenticator. Extras may be null, so implementations must handle
 * a missing bundle.
 */
public interface AdosAuthenticator extends DynamicAuthenticator {

    /**
     * Called when the authentication process has failed.  Can be used to do additional processing after an
     * authentication attempt if required
     *
     * @param extras A bundle containing the extras that were returned from the authentication attempt.
     * @throws Exception An exception if a problem was detected during authentication
     */
    void onUserAuthenticationFailed(@Nullable Bundle extras) throws Exception;
}

package com.qualevik.fido.client.sdk.auth;

import com.qualevik.fido.client.sdk.authenticator.AuthenticationRequestParams;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.matching.PolicyMatches;

/**
 * Authentication entry point, with cancellation inherited from IUafCancellableClientOperation.
 * Results and errors go to the AuthenticationListener2 passed to authenticate.
 */
public interface CancellableAuthenticationOperation extends IUafCancellableClientOperation {

    /**
     * Performs an authentication operation.<br><br>
     *
     * @param params Object containing the parameters for the operation.
     * @param policyMatches The object that details the policy matches (if any).
     * @param callback The listener for receiving information about the success or failure of the authentication operation.
     * @return void
     */
    void authenticate(AuthenticationRequestParams params, PolicyMatches policyMatches, AuthenticationListener2 callback);

}

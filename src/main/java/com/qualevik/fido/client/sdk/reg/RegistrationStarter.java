package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.authenticator.RegistrationRequestHolder;
import com.qualevik.fido.client.sdk.core.IUafCancellableClientOperation;
import com.qualevik.fido.client.sdk.matching.PolicyMatches;

/**
 * Interface defining the functionality of a service which can begin, and abort, a UAF registration
 * operation.
 */
public interface RegistrationStarter extends IUafCancellableClientOperation {

    /**
     * Begins a UAF registration.
     * @param request The request which initiated the UAF registration.
     * @param policy The UAF policy.
     * @param listener Notifies the caller when the asynchronous registration operation completes.
     */
    void startRegistration(RegistrationRequestHolder request, PolicyMatches policy, RegistrationListener listener);
}

/*
 * Holds one authenticator's registration result on top of its binding: an id, a key handle and the
 * registration assertion.
 */
package com.qualevik.fido.client.sdk.reg;

import com.qualevik.fido.client.sdk.authenticator.AuthenticatorBinding;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorWrapper;
import com.qualevik.fido.client.sdk.model.AuthenticatorRegistrationAssertion;

/**
 * Implementation of a registered authenticator record
 *
 * @see com.qualevik.fido.client.sdk.authenticator.AuthenticatorBinding
 */
public class RegisteredAuthenticator<T extends AuthenticatorWrapper> extends AuthenticatorBinding<T>
{
    public String authenticatorId;
    
    /**
     * A null key handle means an aborted ASM registration skips this entry.
     */
    public byte[] keyHandle;
    
    public AuthenticatorRegistrationAssertion assertion;
}

package com.qualevik.fido.client.sdk.core;

/**
 * The callbacks of an authentication: the account and authenticator choices, the transaction
 * display and the result.
 */
public interface IUafAuthenticationCallback extends IChooseAccount, IChooseAuthenticator,
        IExternalUafAuthenticationCallback, IDisplayTransaction {
}

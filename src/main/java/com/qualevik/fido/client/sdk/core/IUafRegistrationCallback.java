package com.qualevik.fido.client.sdk.core;

/**
 * The callbacks of a registration: the authenticator choice and the result.
 */
public interface IUafRegistrationCallback extends IChooseAuthenticator, IExternalUafRegistrationCallback {
}

package com.qualevik.fido.client.sdk.core;

/**
 * The callbacks of a registration that may use a server-side (ADoS) authenticator.
 */
public interface IUafRegistrationExCallback extends IUafRegistrationCallback, IServerDataAuthenticate {
}

package com.qualevik.fido.client.sdk.core;

/**
 * The callbacks of an authentication that may use a server-side (ADoS) or backup authenticator.
 */
public interface IUafAuthenticationExCallback extends IUafAuthenticationCallback, IServerDataAuthenticate,
        IChooseBackupAuthenticator {
}

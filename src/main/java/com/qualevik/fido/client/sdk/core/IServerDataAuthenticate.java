package com.qualevik.fido.client.sdk.core;

/**
 * Sends data of a server-side (ADoS) authenticator to the server, whose response goes back
 * through the callback.
 */
public interface IServerDataAuthenticate {

    void onServerData(String serverData, IServerDataAuthenticateCallback callback);
}

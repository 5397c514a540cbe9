package com.qualevik.fido.client.sdk.core;

/**
 * Answers IServerDataAuthenticate with the server's response and its UAF status code.
 */
public interface IServerDataAuthenticateCallback {

    void onServerAuthenticateComplete(String serverResponse, short statusCode);
}

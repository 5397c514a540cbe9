/*
 * Declares read access to an authenticator id and an instance id.
 */
package com.qualevik.sdk.authenticator.controller;

public interface AuthenticationInstance {

    String getAuthenticatorId();

    String getInstanceId();

}

package com.qualevik.fido.client.sdk.model;

/**
 * Arguments of an ASM Authenticate request.
 */
public class AuthenticateIn implements IAsmRequestArgs {

    public String appID;

    /** KeyIDs the authenticator may use; all of the app's keys when none are given. */
    public String[] keyIDs;

    /** base64url encoded FinalChallengeParams. */
    public String finalChallenge;

    public Transaction[] transaction;
}

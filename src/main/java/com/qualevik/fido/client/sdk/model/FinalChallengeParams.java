package com.qualevik.fido.client.sdk.model;

/**
 * What the client binds the authenticator's signature to; its hash is signed.
 */
public class FinalChallengeParams {

    public String appID;

    public String challenge;

    public String facetID;

    public ChannelBinding channelBinding;
}

/*
 * Holds the four channel binding values as strings; each stays null until it is set.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * TLS channel binding information.
 */
public class ChannelBinding {

    public String serverEndPoint;

    public String tlsServerCertificate;

    public String tlsUnique;

    public String cid_pubkey;
}

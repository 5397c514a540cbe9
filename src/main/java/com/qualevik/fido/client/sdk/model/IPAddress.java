package com.qualevik.fido.client.sdk.model;

/**
 * One IP address of a network interface, with an id naming the interface and address family.
 */
public class IPAddress {

    private String id;
    private String address;

    public void setId(String id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}

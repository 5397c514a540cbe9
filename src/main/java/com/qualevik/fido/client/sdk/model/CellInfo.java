package com.qualevik.fido.client.sdk.model;

/**
 * A radio cell that a carrier sees. Subclasses hold the fields of each network type.
 */
public class CellInfo {

    private String type;
    private int dBm;
    private boolean registered;

    public void setType(String type) {
        this.type = type;
    }

    public void setdBm(int dBm) {
        this.dBm = dBm;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}

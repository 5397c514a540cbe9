/*
 * Collects one carrier's identity values and the cells it sees. Each setter stores its argument as
 * given, with no check, so a null stays null.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * One mobile network carrier (SIM subscription) of the device, with the cells it sees.
 */
public class Carrier {

    private String name;
    private String deviceId;
    private String phoneNumber;
    /**
     * CC, MCC and MNC are kept as strings, so leading zeros in a code are kept.
     */
    private String CC;
    private String MCC;
    private String MNC;
    private CellInfo[] cellInfos;

    public void setName(String name) {
        this.name = name;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCC(String CC) {
        this.CC = CC;
    }

    public void setMCC(String MCC) {
        this.MCC = MCC;
    }

    public void setMNC(String MNC) {
        this.MNC = MNC;
    }

    /**
     * Stores the caller's array reference without copying it, so later changes to that array show
     * here too.
     */
    public void setCellInfos(CellInfo[] cellInfos) {
        this.cellInfos = cellInfos;
    }
}

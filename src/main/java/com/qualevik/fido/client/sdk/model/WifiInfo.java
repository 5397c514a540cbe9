/*
 * Records the device's current Wi-Fi connection. The setters store values unchanged, and RSSI is a
 * plain int.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * The Wi-Fi connection the device is on.
 */
public class WifiInfo {

    private String macAddress;
    private int RSSI;
    private String SSID;

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }
}

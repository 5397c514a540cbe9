/*
 * Groups a device's IP addresses, carriers and Wi-Fi information in one bean whose fields are set
 * and read only through its accessors, with no copying or validation.
 */
package com.qualevik.fido.client.sdk.model;

public class ExtendedDeviceInfo {

    private IPAddress[] IPAddresses;
    private Carrier[] carriers;
    private WifiInfo wifiInfo;

    /**
     * Getter.
     * @return
     */
    public Carrier[] getCarriers() {
        // Returns the stored array itself, which is null until setCarriers assigns one.
        return carriers;
    }

    /**
     * Setter.
     * @param carriers
     */
    public void setCarriers(Carrier[] carriers) {
        this.carriers = carriers;
    }

    /**
     * Getter.
     * @return
     */
    public IPAddress[] getIPAddresses() {
        return IPAddresses;
    }

    /**
     * Setter.
     * @param IPAddresses
     */
    public void setIPAddresses(IPAddress[] IPAddresses) {
        // Keeps the caller's array reference, so later changes to it show here.
        this.IPAddresses = IPAddresses;
    }

    /**
     * Getter.
     * @return
     */
    public WifiInfo getWifiInfo() {
        return wifiInfo;
    }

    /**
     * Setter.
     * @param wifiInfo
     */
    public void setWifiInfo(WifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
    }
}

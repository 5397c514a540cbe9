/*
 * A plain mutable bean holding eight device-description strings, each read and written through its
 * own getter and setter pair with no validation or derived values.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * The device's description sent to the server in the device info extension.
 */
public class DeviceInfo {

    /**
     * Every field starts null and stays null until its setter runs, so callers reading a field
     * must handle a missing value.
     */
    private String appId;
    private String deviceId;
    private String make;
    private String model;
    private String name;
    private String notificationToken;
    private String osVersion;
    private String sdkVersion;

    public String getAppId() {
        return appId;
    }

    /**
     * Setters store the given reference as is, accepting null or empty strings and overwriting any
     * earlier value.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * The last setter follows the same rule; the class keeps no cross-field invariant, so fields
     * can be set in any order.
     */
    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}

package com.qualevik.fido.client.sdk.model;

/**
 * A user account that has keys on this device, offered to the user to choose from.
 */
public class AccountInfo {

    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

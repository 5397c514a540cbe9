/*
 * Adds the CDMA cell fields to CellInfo's type, signal strength and registered flag. Each setter
 * stores its int unchanged.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * A CDMA cell.
 */
public class CellInfoCdma extends CellInfo {

    private int basestationId;
    /**
     * Latitude and longitude are plain ints, and this class applies no unit or range check to
     * them.
     */
    private int latitude;
    private int longitude;
    private int networkId;
    private int systemId;

    public void setBasestationId(int basestationId) {
        this.basestationId = basestationId;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public void setSystemId(int systemId) {
        this.systemId = systemId;
    }
}

package com.qualevik.fido.client.sdk.model;

/**
 * Plain holder with no range checks, so any int is stored as given. Fields never set read as 0,
 * which cannot be told apart from a real 0.
 */
public class CellInfoWcdma extends CellInfo {

    private int LAC; //Location Area Code
    private int CID; //Unique UMTS Cell Identity
    private int PSC; //Primary Scrambling Code
    private int UARFCN; //Absolute RF Channel Number

    /**
     * Getter.
     * @return
     */
    public int getLAC() {
        return LAC;
    }

    /**
     * Setter.
     * @param LAC
     */
    public void setLAC(int LAC) {
        this.LAC = LAC;
    }

    /**
     * Getter.
     * @return
     */
    public int getCID() {
        return CID;
    }

    /**
     * Setter.
     * @param CID
     */
    public void setCID(int CID) {
        this.CID = CID;
    }

    /**
     * Getter. Returns 0 when the value was never set.
     */
    public int getPSC() {
        return PSC;
    }

    /**
     * Setter.
     * @param PSC
     */
    public void setPSC(int PSC) {
        this.PSC = PSC;
    }

    /**
     * Getter.
     * @return
     */
    public int getUARFCN() {
        return UARFCN;
    }

    /**
     * Setter.
     * @param UARFCN
     */
    public void setUARFCN(int UARFCN) {
        this.UARFCN = UARFCN;
    }
 }

package com.qualevik.fido.client.sdk.model;

/**
 * Plain holder with no range checks, so any int is stored as given. Fields never set read as 0,
 * which cannot be told apart from a real 0.
 */
public class CellInfoGsm extends CellInfo {

    /**
     * Each field has a matching getter and setter, and no field depends on another.
     */
    private int LAC;
    private int CID;
    private int ARFCN;	//Absolute RF Channel Number
    private int BSIC;	//Base Station Identity Code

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
     * Getter.
     * @return
     */
    public int getARFCN() {
        return ARFCN;
    }

    /**
     * Setter.
     * @param ARFCN
     */
    public void setARFCN(int ARFCN) {
        this.ARFCN = ARFCN;
    }

    /**
     * Getter.
     * @return
     */
    public int getBSIC() {
        return BSIC;
    }

    /**
     * Setter.
     * @param BSIC
     */
    public void setBSIC(int BSIC) {
        this.BSIC = BSIC;
    }
}

package com.qualevik.fido.client.sdk.model;

/**
 * Plain holder with no range checks, so any int is stored as given. Fields never set read as 0.
 */
public class CellInfoLte extends CellInfo {

    /**
     * Each field is independent, and the setters accept any value, including negatives.
     */
    private int CI;
    private int PCI;
    private int TAC;
    private int EARFCN;

    /**
     * Getter.
     * @return
     */
    public int getCI() {
        return CI;
    }

    /**
     * Getter.
     * @return
     */
    public int getPCI() {
        return PCI;
    }

    /**
     * Getter.
     * @return
     */
    public int getTAC() {
        return TAC;
    }

    /**
     * Getter.
     * @return
     */
    public int getEARFCN() {
        return EARFCN;
    }

    /**
     * Setter.
     * @param CI
     */
    public void setCI(int CI) {
        this.CI = CI;
    }

    /**
     * Setter.
     * @param PCI
     */
    public void setPCI(int PCI) {
        this.PCI = PCI;
    }

    /**
     * Setter.
     * @param TAC
     */
    public void setTAC(int TAC) {
        this.TAC = TAC;
    }

    /**
     * Setter.
     * @param EARFCN
     */
    public void setEARFCN(int EARFCN) {
        this.EARFCN = EARFCN;
    }
 }

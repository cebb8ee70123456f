/*
 * Mutable holder for the values reported when a device finishes network configuration, read and
 * written through plain getters and setters with no validation or derived state.
 */
package com.fentevel.sdk.v5.model;

/**
 * 配网结果
 *
 */
public class ConfigNetworkResult {

    /**
     * A primitive int, so it reads 0 until setCID is called, and a caller cannot tell an unset
     * value from a reported 0; RC behaves the same way.
     */
    private int CID;//配网结果
    private String MAC ;//设备MAC
    private String NONCE;//随机数
    private String CLIENTID;
    private String CODE;
    private int RC ;
    /**
     * Unlike the other strings, PK starts with a fixed non-null default, so getPK returns that
     * value rather than null until setPK replaces it; setPK(null) does clear it.
     */
    private String PK = "999999999999999999";
    private String MID;
    private String PL;
    private String FVER;

    public int getCID() {
        return CID;
    }

    public void setCID(int CID) {
        this.CID = CID;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public String getNONCE() {
        return NONCE;
    }

    public void setNONCE(String NONCE) {
        this.NONCE = NONCE;
    }

    public String getCLIENTID() {
        return CLIENTID;
    }

    public void setCLIENTID(String CLIENTID) {
        this.CLIENTID = CLIENTID;
    }

    public String getCODE() {
        return CODE;
    }

    public void setCODE(String CODE) {
        this.CODE = CODE;
    }

    public int getRC() {
        return RC;
    }

    public void setRC(int RC) {
        this.RC = RC;
    }

    public String getPK() {
        return PK;
    }

    public void setPK(String PK) {
        this.PK = PK;
    }

    public String getMID() {
        return MID;
    }

    public void setMID(String MID) {
        this.MID = MID;
    }

    public String getPL() {
        return PL;
    }

    public void setPL(String PL) {
        this.PL = PL;
    }

    public String getFVER() {
        return FVER;
    }

    public void setFVER(String FVER) {
        this.FVER = FVER;
    }
}

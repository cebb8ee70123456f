/*
 * What Utils.parseData finds in a BLE advertisement: ff is the manufacturer-specific data, the
 * bytes after the 0xFF type byte, or null when the advertisement carries none.
 */
package com.fentevel.sdk.v5.model;

public class ParsedAd {
    private byte[] ff;

    public byte[] getFf() {
        return ff;
    }

    public void setFf(byte[] ff) {
        this.ff = ff;
    }
}

/*
 * One product of the merchant as product/list returns it. pid is the numeric product id that
 * devices advertise, pidHex the same id as the four hex digits of the advertisement.
 */
package com.fentevel.sdk.v5.model;

public class Product {
    private String productId;
    private String productKey;
    private String productName;
    private int pid;
    private String pidHex;

    public String getProductId() {
        return productId;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getProductName() {
        return productName;
    }

    public int getPid() {
        return pid;
    }

    public String getPidHex() {
        return pidHex;
    }
}

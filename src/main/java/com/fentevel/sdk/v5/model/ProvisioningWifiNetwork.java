/*
 * One Wi-Fi network that a V5.1 device reports seeing: its name, signal strength and auth mode.
 */
package com.fentevel.sdk.v5.model;

public class ProvisioningWifiNetwork {
    private final String ssid;
    private final int rssi;
    private final int auth;

    public ProvisioningWifiNetwork(String ssid, int rssi, int auth) {
        this.ssid = ssid;
        this.rssi = rssi;
        this.auth = auth;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }
}

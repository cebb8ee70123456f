/*
 * A device bound to the user, as user/device/list and bind return it. dataPoints holds the latest
 * known value of each data point, keyed by its index; it is never null. bleDevice is the live BLE
 * connection, set while one is open and never serialized.
 */
package com.fentevel.sdk.v5.model;

import com.fentevel.sdk.core.ble.data.BleDevice;

import java.util.HashMap;
import java.util.Map;

public class GWDevice {
    private String deviceId;
    private String deviceName;
    private String mac;
    private String productId;
    private String productKey;
    private boolean onlineStatus;
    private Map<String, Object> dataPoints = new HashMap<>();
    private transient BleDevice bleDevice;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductKey() {
        return productKey;
    }

    public boolean isOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(boolean onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public Map<String, Object> getDataPoints() {
        // A server answer with "dataPoints": null would leave the field null.
        if (dataPoints == null) {
            dataPoints = new HashMap<>();
        }
        return dataPoints;
    }

    public void setDataPoints(Map<String, Object> dataPoints) {
        this.dataPoints = dataPoints != null ? dataPoints : new HashMap<>();
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }
}

/*
 * Holds one BLE device. The system BluetoothDevice and the advertised name are fixed when the
 * object is built. The scan record and the fields parsed from it can be set later through setters.
 */
package com.fentevel.sdk.core.ble.data;

import android.bluetooth.BluetoothDevice;

/**
 * <p>
 * 描述：        扫描到或已连接的 BLE 设备：系统设备对象、广播数据，以及 SDK 从广播中解析出的
 *              Wi-Fi MAC、协议类型和 PID
 * </p>
 */
public class BleDevice {

    private final BluetoothDevice device;
    private final String name;
    /**
     * Can be replaced through setScanRecord, unlike the device and the name.
     */
    private byte[] scanRecord;
    /**
     * wifiMac, protocolType and pid stay null or 0 until a setter fills them.
     */
    private String wifiMac;
    private int protocolType;
    private String pid;

    public BleDevice(BluetoothDevice device, String name, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    /** BLE 地址，作为连接表的键 */
    public String getMac() {
        // Needs a non-null device, which the constructor does not check.
        return device.getAddress();
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}

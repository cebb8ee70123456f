/*
 * Listener for one scan. onLeScan is the only method with an empty default body, so every subclass
 * must implement the other three. BleManagerTest takes the finished list from onScanFinished.
 */
package com.fentevel.sdk.core.ble.callback;

import com.fentevel.sdk.core.ble.data.BleDevice;

import java.util.List;

/**
 * <p>
 * 描述：        扫描回调（主线程）：onLeScan 收到每一条符合规则的广播，onScanning 只收到每个设备的
 *              第一条，onScanFinished 在超时或取消后带上本次扫描到的设备
 * </p>
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}

/*
 * Adds per-device scan results to the raw, untyped task listener callbacks.
 */
package com.fentevel.sdk.v5.listener;

import com.fentevel.sdk.core.ble.data.BleDevice;

public interface FentevelScanDeviceListener extends FentevelTaskListener{

    void onScanResult(BleDevice bleDevice);

}

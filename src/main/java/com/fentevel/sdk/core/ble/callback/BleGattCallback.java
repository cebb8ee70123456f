/*
 * Listener passed to BleManager.connect, with all four methods abstract. BleManagerTest expects
 * onStartConnect before onConnectSuccess, and expects isActiveDisConnected to be true after a
 * disconnect that the app requested.
 */
package com.fentevel.sdk.core.ble.callback;

import android.bluetooth.BluetoothGatt;

import com.fentevel.sdk.core.ble.data.BleDevice;
import com.fentevel.sdk.core.ble.exception.BleException;

/**
 * <p>
 * 描述：        连接回调（主线程）：服务发现完成才算连接成功；之后的断开带同一个 BleDevice 对象，
 *              isActiveDisConnected 表示断开是否由本端发起
 * </p>
 */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}

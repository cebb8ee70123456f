/*
 * Listener for enabling notifications. BleManagerTest decrypts each array from
 * onCharacteristicChanged after skipping its two header bytes.
 */
package com.fentevel.sdk.core.ble.callback;

import com.fentevel.sdk.core.ble.exception.BleException;

/**
 * <p>
 * 描述：        Notify 回调（主线程）：描述符写入后报告开启结果，之后每次特征值变化回调一次
 * </p>
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}

/*
 * Declares BLE connection callbacks where only the two-argument onConnectResult is abstract.
 * onConnectError turns the code into a message and calls the three-argument form, whose default
 * drops the message and calls the two-argument form.
 */
package com.fentevel.sdk.v5.listener;

import com.fentevel.sdk.core.ble.data.BleDevice;
import com.fentevel.sdk.core.error.FentevelErrorCode;

/**
 * SDK 对外 BLE 连接结果回调。
 */
public interface BleConnectListener {

    /**
     * BLE 连接完成。
     *
     * @param bleDevice 连接成功时的设备信息，失败时为 null
     * @param isSuccess 是否连接成功
     */
    void onConnectResult(BleDevice bleDevice, boolean isSuccess);

    /**
     * BLE 连接完成，并提供可选错误信息。
     *
     * @param bleDevice 连接成功时的设备信息，失败时为 null
     * @param isSuccess 是否连接成功
     * @param errorMessage 失败原因，成功或未提供时为 null
     */
    default void onConnectResult(BleDevice bleDevice, boolean isSuccess, String errorMessage) {
        onConnectResult(bleDevice, isSuccess);
    }

    /**
     * BLE 连接失败时的结构化错误回调。
     *
     * @param errorCode 错误码
     */
    default void onConnectError(FentevelErrorCode errorCode) {
        // A null error code gives a null message, and the device passed on is always null.
        String errorMessage = errorCode != null ? errorCode.getErrorMsg() : null;
        onConnectResult(null, false, errorMessage);
    }
}

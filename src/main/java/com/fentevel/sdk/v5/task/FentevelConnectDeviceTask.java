/*
 * Task that connects to one device over BLE and reports the outcome at most once. executeTask
 * fires onStart, then either hands the mac to BleDeviceManager and waits for its listener
 * callback, or fails at once for any way other than BLE_WAY. Every path ends in onComplete or
 * onError, and both pass through markTerminal, so only the first result reaches the caller's
 * listener and later ones are dropped. On success the device handed back is looked up by mac in
 * DeviceManager, not built from the BLE result.
 */
package com.fentevel.sdk.v5.task;

import com.fentevel.sdk.core.ble.data.BleDevice;
import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.v5.listener.BleConnectListener;
import com.fentevel.sdk.v5.listener.FentevelTaskListener;
import com.fentevel.sdk.v5.manager.BleDeviceManager;
import com.fentevel.sdk.v5.manager.DeviceManager;
import com.fentevel.sdk.v5.model.GWDevice;

/**
 * 设备连接任务
 */
public class FentevelConnectDeviceTask extends Task<GWDevice> {

    public final String TASK_NAME = "FentevelConnectDeviceTask";
    public final static int BLE_WAY = 1;
    public final static int WIFI_WAY = 2;
    /**
     * The constructor always replaces this with the builder's value, which defaults to an empty
     * string.
     */
    private String bleName = "fentevel";
    private String wifiMac;
    private int way;
    private FentevelTaskListener<GWDevice> listener;
    /**
     * Set once by markTerminal and never cleared, so one task instance delivers at most one
     * terminal result in its lifetime.
     */
    private volatile boolean terminal;

    private FentevelConnectDeviceTask(Builder builder) {
        this.wifiMac = builder.wifiMac;
        this.way = builder.way;
        this.listener = builder.listener;
        this.bleName = builder.bleName;
    }

    @Override
    public void onStart() {
        // Not guarded by markTerminal, so the listener hears onStart every time executeTask runs.
        if (listener != null) listener.onStart();
    }

    @Override
    public void onComplete(GWDevice result) {
        if (!markTerminal()) return;
        if (listener != null) listener.onComplete(result);
    }

    @Override
    public void onError(FentevelErrorCode errorCode) {
        if (!markTerminal()) return;
        if (listener != null) listener.onError(errorCode);
    }

    /**
     * 首次进入终态才返回 true，后续终态直接丢弃，
     * 防止 onComplete / onError 重复触发。
     */
    private synchronized boolean markTerminal() {
        if (terminal) return false;
        terminal = true;
        return true;
    }


    /**
     * 连接方式：
     * BLE_WAY：通过蓝牙连接指定 mac 的设备
     * 其他方式暂不支持
     */
    @Override
    public void executeTask() {


        try {

            onStart();
            // Any way other than BLE_WAY, including WIFI_WAY and the 0 left by a builder whose
            // setWay was never called, ends in UNSUPPORTED_CONNECTION_TYPE.
            if (way == BLE_WAY) { //从BLE连接，成功后返回对应mac的device

                BleDeviceManager.getInstance().connectDeviceViaBLE(wifiMac, new BleConnectListener() {
                    @Override
                    public void onConnectResult(BleDevice bleDevice, boolean isSuccess) {
                        if (isSuccess) {
                            FentevelLogUtil.d(TASK_NAME, "蓝牙连接成功, mac=" + wifiMac);
                            // The result is whatever DeviceManager holds for this mac, not an
                            // object built from bleDevice; onComplete forwards it unchanged.
                            GWDevice device = DeviceManager.getInstance().getDeviceByMac(wifiMac);
                            onComplete(device);
                        } else {
                            FentevelLogUtil.e(TASK_NAME, "蓝牙连接失败, mac=" + wifiMac);
                            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.BLE_CONNECTION_FAILED));
                        }
                    }

                    @Override
                    public void onConnectResult(BleDevice bleDevice, boolean isSuccess, String errorMsg) {
                        if (isSuccess) {
                            FentevelLogUtil.d(TASK_NAME, "蓝牙连接成功, mac=" + wifiMac);
                            GWDevice device = DeviceManager.getInstance().getDeviceByMac(wifiMac);
                            onComplete(device);
                        } else {
                            // errorMsg 可能为 null
                            FentevelLogUtil.e(TASK_NAME, "蓝牙连接失败: " + (errorMsg != null ? errorMsg : "unknown"));
                            // Passes errorMsg on even when it is null; only the log line
                            // substitutes unknown.
                            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.BLE_CONNECTION_FAILED, errorMsg));
                        }
                    }

                    @Override
                    public void onConnectError(FentevelErrorCode error) {
                        // error 为 null 时降级为未知错误，避免 NPE 跳过终态
                        FentevelLogUtil.e(TASK_NAME, "蓝牙连接失败: " + (error != null ? error.getErrorMsg() : "unknown"));
                        onError(error != null ? error : FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.CONNECTION_UNKNOWN_ERROR));
                    }
                });


            } else {
                onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.UNSUPPORTED_CONNECTION_TYPE));

            }

        } catch (Exception e) {
            // Exceptions from onStart or from starting the connection end up here as
            // CONNECTION_UNKNOWN_ERROR; if a result was already delivered, markTerminal discards
            // this one.
            FentevelLogUtil.d(TASK_NAME, e.toString());
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.CONNECTION_UNKNOWN_ERROR));
        }
    }

    /**
     * Builder
     */
    public static class Builder {
        private String wifiMac;
        /**
         * Stays 0 if setWay is never called, which matches neither BLE_WAY nor WIFI_WAY.
         */
        private int way;
        private FentevelTaskListener<GWDevice> listener;
        /**
         * Used when setBleName is never called, and it replaces the task's own default.
         */
        private String bleName = "";


        public Builder setBleName(String bleName) {
            this.bleName = bleName;
            return this;
        }

        public Builder setMac(String mac) {
            this.wifiMac = mac;
            return this;
        }

        public Builder setWay(int way) {
            this.way = way;
            return this;
        }

        public Builder setListener(FentevelTaskListener<GWDevice> listener) {
            this.listener = listener;
            return this;
        }

        public FentevelConnectDeviceTask build() {
            return new FentevelConnectDeviceTask(this);
        }
    }
}

/*
 * Stops an ongoing device scan. It first calls FentevelScanDeviceTask.invalidatePendingScanResults
 * and then cancels the scan through BleDeviceManager. Its lifecycle callbacks are empty and it has
 * no listener, so an exception is only logged and is never reported to a caller.
 */
package com.fentevel.sdk.v5.task;

import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.v5.manager.BleDeviceManager;

/**
 * 停止扫描设备任务
 */
public class FentevelStopScanDeviceTask extends Task<Void> {
    private static final String TASK_NAME = "FentevelStopScanDeviceTask";

    private FentevelStopScanDeviceTask(Builder builder) {
    }

    @Override
    public void onStart() {
        // 停止扫描不需要特殊处理
    }

    @Override
    public void onComplete(Void result) {
        // 停止扫描完成
    }

    @Override
    public void onError(FentevelErrorCode error) {
        // 无需处理
    }

    @Override
    public void executeTask() {
        try {
            onStart();
            // 使尚未提交的扫描结果失效
            FentevelScanDeviceTask.invalidatePendingScanResults();
            // 取消蓝牙设备扫描
            BleDeviceManager.getInstance().cancelScan();
            FentevelLogUtil.d(TASK_NAME, "停止扫描成功");
        } catch (Exception e) {
            FentevelLogUtil.e(TASK_NAME, "停止扫描异常: " + e.getMessage());
            // onError does nothing here, so this call has no visible effect beyond the log line
            // above.
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.SCAN_DEVICE_ERROR));
        }
    }

    public static class Builder {
        public FentevelStopScanDeviceTask build() {
            return new FentevelStopScanDeviceTask(this);
        }
    }
}

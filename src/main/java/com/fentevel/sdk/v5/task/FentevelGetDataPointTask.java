/*
 * Fetches a device's current properties over HTTP and hands them to an optional listener as a list
 * of DataPoint. The Builder supplies the device and listener. executeTask reports start and then
 * validates the device and its id. It then calls queryDeviceProperty, whose callback either writes
 * the returned map back into the device and converts it, or reports an error. Every outcome
 * reaches the listener through onStart, onComplete or onError, and each of these does nothing when
 * no listener was set.
 */
package com.fentevel.sdk.v5.task;

import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.restful.api.request.HttpManage;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.v5.listener.FentevelTaskListener;
import com.fentevel.sdk.v5.model.BaseHttpResponse;
import com.fentevel.sdk.v5.model.DataPoint;
import com.fentevel.sdk.v5.model.GWDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

public class FentevelGetDataPointTask extends Task<List<DataPoint>> {
    private static final String TASK_NAME = "FentevelGetDataPointTask";

    /**
     * Supplies the id to query and receives the fetched properties; a null device ends the task
     * with DEVICE_NOT_IN_CACHE.
     */
    private GWDevice gwDevice;
    private FentevelTaskListener<List<DataPoint>> listener;

    private FentevelGetDataPointTask(Builder builder) {
        this.gwDevice = builder.gwDevice;
        this.listener = builder.listener;
    }

    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onComplete(List<DataPoint> data) {
        if (listener != null) {
            listener.onComplete(data);
        }
    }

    @Override
    public void onError(FentevelErrorCode error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public void executeTask() {
        // onStart runs before any validation, so even a null device produces a start followed by
        // an error.
        try {
            onStart();
            getDeviceDataPoints(gwDevice);
        } catch (Exception e) {
            FentevelLogUtil.e(TASK_NAME, "获取数据点异常: " + e.getMessage());
            // Exceptions caught here map to DATA_POINT_GET_UNKNOWN_ERROR, separate from the
            // DATA_POINT_GET_FAILED used for bad or failed HTTP responses; only the message is
            // logged.
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DATA_POINT_GET_UNKNOWN_ERROR));
        }
    }

    /**
     * 获取GWDevice的所有数据点
     * 只通过http接口方式获取
     */
    private void getDeviceDataPoints(GWDevice gwDevice) {
        // 1. 参数校验
        if (gwDevice == null) {
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_NOT_IN_CACHE));
            return;
        }

        String deviceId = gwDevice.getDeviceId();
        // A missing or empty id is rejected as INVALID_PARAMETER before any request is made.
        if (deviceId == null || deviceId.isEmpty()) {
            FentevelLogUtil.e(TASK_NAME, "deviceId is null or empty");
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.INVALID_PARAMETER, "deviceId 不能为空"));
            return;
        }

        // 2. 调用queryDeviceProperty接口获取设备属性
        FentevelLogUtil.d(TASK_NAME, "queryDeviceProperty, deviceId=" + deviceId);
        
        // The result is delivered only through this callback; the method itself returns nothing.
        HttpManage.getInstance().queryDeviceProperty(deviceId, new HttpManage.ResultCallback<BaseHttpResponse<Map<String, Object>>>() {
            @Override
            public void onSuccess(int code, BaseHttpResponse<Map<String, Object>> data) {
                FentevelLogUtil.d(TASK_NAME, "queryDeviceProperty response: code=" + 
                    (data != null ? data.getCode() : "null response"));
                
                // All three checks must pass; for example a response with code 0 but null info is
                // treated as a failure.
                if (data != null && data.getCode() == 0 && data.getInfo() != null) {
                    Map<String, Object> properties = data.getInfo();
                    FentevelLogUtil.d(TASK_NAME, "queryDeviceProperty props: " + properties.toString());
                    
                    // 3. 将属性更新到GWDevice
                    gwDevice.setDataPoints(properties);
                    
                    // 4. 转换为DataPoint列表返回
                    List<DataPoint> dataPoints = new ArrayList<>();
                    // Each map entry becomes one DataPoint, with the key as index and the value
                    // passed unchanged, in the map's iteration order; an empty map still
                    // completes, with an empty list.
                    for (Map.Entry<String, Object> entry : properties.entrySet()) {
                        DataPoint dp = new DataPoint();
                        dp.setIndex(entry.getKey());
                        dp.setValue(entry.getValue());
                        dataPoints.add(dp);
                    }
                    
                    FentevelLogUtil.d(TASK_NAME, "queryDeviceProperty success, count=" + dataPoints.size());
                    FentevelGetDataPointTask.this.onComplete(dataPoints);
                } else {
                    FentevelLogUtil.e(TASK_NAME, "queryDeviceProperty failed, response=" + data);
                    // The outer class is named because the callback declares its own onError,
                    // which hides the task's onError by name.
                    FentevelGetDataPointTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DATA_POINT_GET_FAILED));
                }
            }

            @Override
            public void onError(Headers headers, HttpManage.Error err) {
                FentevelLogUtil.e(TASK_NAME, "queryDeviceProperty error: " + (err != null ? err.getMsg() : "null"));
                // The transport error's message is only logged; the listener receives the generic
                // DATA_POINT_GET_FAILED.
                FentevelGetDataPointTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DATA_POINT_GET_FAILED));
            }
        });
    }

    /**
     * Both setters are optional and build does no checks, so missing values surface only when the
     * task runs.
     */
    public static class Builder {
        private GWDevice gwDevice;
        private FentevelTaskListener<List<DataPoint>> listener;

        public Builder setGWDevice(GWDevice gwDevice) {
            this.gwDevice = gwDevice;
            return this;
        }

        public Builder setListener(FentevelTaskListener<List<DataPoint>> listener) {
            this.listener = listener;
            return this;
        }

        public FentevelGetDataPointTask build() {
            return new FentevelGetDataPointTask(this);
        }
    }
}

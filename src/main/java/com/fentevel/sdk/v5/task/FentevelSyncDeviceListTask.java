/*
 * Fetches the user's device list over HTTP, stores it in DeviceManager, and reports the stored
 * list to an optional listener. After that it prepares devices in the background: it starts an
 * MQTT connection, subscribes to each device's topic, and queries each device's properties. Each
 * answer is written onto the matching cached device, found by MAC. The listener's onComplete fires
 * before any property query has returned, so it receives devices whose data points may not be
 * filled in yet. The background stage only logs its progress and never calls the listener.
 */
package com.fentevel.sdk.v5.task;

import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.mqtt.MqttManagerFactory;
import com.fentevel.sdk.core.restful.api.request.HttpManage;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.v5.FentevelSDK;
import com.fentevel.sdk.v5.constant.FentevelConstants;
import com.fentevel.sdk.v5.listener.FentevelTaskListener;
import com.fentevel.sdk.v5.manager.DeviceManager;
import com.fentevel.sdk.v5.manager.UserManager;
import com.fentevel.sdk.v5.model.BaseHttpListResponse;
import com.fentevel.sdk.v5.model.BaseHttpResponse;
import com.fentevel.sdk.v5.model.GWDevice;

import java.util.List;
import java.util.Map;

import okhttp3.Headers;

/**
 * 同步设备列表任务
 * 负责从服务器拉取设备列表并同步到本地缓存
 */
public class FentevelSyncDeviceListTask extends Task<List<GWDevice>> {

    public final String TASK_NAME = "FentevelSyncDeviceListTask";
    private FentevelTaskListener<List<GWDevice>> listener;

    private FentevelSyncDeviceListTask(Builder builder) {
        this.listener = builder.listener;
    }

    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onComplete(List<GWDevice> devices) {
        if (listener != null) {
            listener.onComplete(devices);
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
        try {
            onStart();
            // Exceptions thrown before the method returns are converted into SYNC_DEVICE_ERROR
            // after onStart has already been delivered.
            syncDeviceList();
        } catch (Exception e) {
            FentevelLogUtil.e(TASK_NAME, "同步设备列表异常: " + e.getMessage());
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.SYNC_DEVICE_ERROR));
        }
    }

    /**
     * 同步设备列表（直接通过 HTTP 请求）
     */
    void syncDeviceList() {
        // Without a logged-in user no request is sent and the task fails with UNAUTHORIZED.
        if (UserManager.getInstance().getUser() == null) {
            FentevelLogUtil.d(TASK_NAME, "用户未登录，设备列表同步失败");
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.UNAUTHORIZED));
            return;
        }

        HttpManage.getInstance().syncDeviceList(new HttpManage.ResultCallback<BaseHttpListResponse<List<GWDevice>>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                FentevelLogUtil.e(TASK_NAME, "同步设备列表失败：" + (error != null ? error.getMsg() : "unknown"));
                FentevelSyncDeviceListTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.SYNC_DEVICE_ERROR));
            }

            @Override
            public void onSuccess(int code, BaseHttpListResponse<List<GWDevice>> response) {
                if (response == null || response.getCode() != 0) {
                    FentevelSyncDeviceListTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.SYNC_DEVICE_ERROR));
                    return;
                }
                // The list is stored first, and the listener is then handed DeviceManager's copy
                // of it rather than response.getList() directly.
                DeviceManager.getInstance().setDeviceList(response.getList());
                FentevelSyncDeviceListTask.this.onComplete(DeviceManager.getInstance().getDeviceList());

                // 订阅设备主题并后台拉取设备属性
                syncDevicePropsInBackground();
            }
        });
    }

    /**
     * 后台同步设备属性：为每个设备订阅 MQTT 主题，
     * 并查询设备属性更新到本地设备对象。
     */
    void syncDevicePropsInBackground() {
        List<GWDevice> deviceList = DeviceManager.getInstance().getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            return;
        }
        // 确保 MQTT 已连接
        MqttManagerFactory.ensureMqttConnected(FentevelSDK.getInstance().getConfig().getContext());

        // 逐个查询各设备属性并更新本地缓存
        final int totalDevices = deviceList.size();
        // A one-element array holds the counter so that the anonymous callbacks can change it, and
        // it also serves as the lock for counting.
        final int[] completedCount = {0};

        for (int i = 0; i < totalDevices; i++) {
            final GWDevice device = deviceList.get(i);
            final String deviceId = device.getDeviceId();
            final String productKey = device.getProductKey();
            final String mac = device.getMac();

            // 按 productKey + mac 订阅设备 topic
            if (productKey != null && !productKey.isEmpty() && mac != null && !mac.isEmpty()) {
                FentevelSDK.mqtt().subscribeDeviceTopic(productKey, mac);
            }

            // 查询设备属性并更新本地设备
            HttpManage.getInstance().queryDeviceProperty(deviceId, new HttpManage.ResultCallback<BaseHttpResponse<Map<String, Object>>>() {
                @Override
                public void onError(Headers headers, HttpManage.Error error) {
                    FentevelLogUtil.d(TASK_NAME, "queryDeviceProperty error, deviceId=[" + deviceId + "]");
                    incrementComplete();
                }

                @Override
                public void onSuccess(int code, BaseHttpResponse<Map<String, Object>> response) {
                    // A non-zero response code counts as a failure, and it still advances the
                    // counter so the total can be reached.
                    if (response == null || response.getCode() != 0) {
                        incrementComplete();
                        return;
                    }
                    Map<String, Object> props = response.getInfo();
                    if (props == null) {
                        incrementComplete();
                        return;
                    }
                    // The device is looked up again by MAC because the list may have been replaced
                    // since the loop ran; if no device matches, the properties are dropped.
                    GWDevice localDevice = DeviceManager.getInstance().getDeviceByMac(mac);
                    if (localDevice != null) {
                        // All returned properties are stored as data points; onlineStatus is also
                        // copied to the device's online flag.
                        localDevice.setDataPoints(props);
                        if (props.containsKey("onlineStatus")) {
                            localDevice.setOnlineStatus(parseBooleanValue(props.get("onlineStatus")));
                        }
                    }
                    incrementComplete();
                }

                private void incrementComplete() {
                    // Counting is synchronized so that concurrent callbacks do not lose
                    // increments. Reaching totalDevices only produces a log line.
                    synchronized (completedCount) {
                        completedCount[0]++;
                        FentevelLogUtil.d(TASK_NAME, "Device property query completed: " + completedCount[0] + "/" + totalDevices);
                        if (completedCount[0] >= totalDevices) {
                            FentevelLogUtil.d(TASK_NAME, "All device properties synced in background");
                        }
                    }
                }
            });
        }
    }

    /**
     * 解析布尔值
     */
    private boolean parseBooleanValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Numbers are truncated by intValue, so 0.5 gives false and 2 gives true.
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        // Strings match "true" in any case or exactly "1". A null value becomes the string "null",
        // which gives false.
        return "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    /**
     * 获取 MQTT 平台类型
     */
    private String getMqttPlatform() {
        if (FentevelSDK.getInstance().getConfig() != null &&
                FentevelSDK.getInstance().getConfig().getMqttPlatform() != null) {
            return FentevelSDK.getInstance().getConfig().getMqttPlatform();
        }
        return FentevelConstants.MqttPlatform.PAHO; // 默认返回 PAHO
    }

    /**
     * 任务构建器
     */
    public static class Builder {
        private FentevelTaskListener<List<GWDevice>> listener;

        public Builder setListener(FentevelTaskListener<List<GWDevice>> listener) {
            this.listener = listener;
            return this;
        }

        public FentevelSyncDeviceListTask build() {
            return new FentevelSyncDeviceListTask(this);
        }
    }
}

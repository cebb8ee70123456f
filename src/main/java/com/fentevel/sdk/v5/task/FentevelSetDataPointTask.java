/*
 * Sends a list of data point values to one device, over BLE or MQTT, and reports the result to an
 * optional FentevelTaskListener. executeTask calls onStart and then setDeviceDataPoints. That
 * method checks that data point definitions are cached in UserManager for the device's productId,
 * and fetches them through FentevelSDK.getDataPointList() when they are not. sendDeviceDataPoints
 * then builds a JSON payload with buildControlPayload and routes it by way: BLE_WAY goes to
 * BleDeviceManager, and every other value goes to publishDataPointsByMqtt. Every outcome ends in
 * exactly one onComplete or onError call, made from whichever callback finishes the work.
 */
package com.fentevel.sdk.v5.task;

import com.google.gson.Gson;
import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.mqtt.IMqttManager;
import com.fentevel.sdk.core.mqtt.MqttManagerFactory;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.core.utils.Utils;
import com.fentevel.sdk.v5.FentevelSDK;
import com.fentevel.sdk.v5.listener.FentevelTaskListener;
import com.fentevel.sdk.v5.manager.BleDeviceManager;
import com.fentevel.sdk.v5.manager.UserManager;
import com.fentevel.sdk.v5.model.DataPoint;
import com.fentevel.sdk.v5.model.GWDevice;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置数据点任务
 * 
 * 该任务支持三种通道方式：
 * 1. WIFI_WAY = 0: WiFi/局域网通道（通过 MQTT 发送）
 * 2. BLE_WAY = 1: BLE 通道（通过蓝牙发送）
 * 3. MQTT_WAY = 2: MQTT 通道（通过 MQTT 发送）
 * 
 * 功能流程：
 * 1. 检查本地按 productId 缓存的数据点定义
 * 2. 如果为空，主动拉取数据点定义
 * 3. 拉取完成后继续控制发送
 */
public class FentevelSetDataPointTask extends Task<GWDevice> {

    private final String TASK_NAME = "FentevelSetDataPointTask";

    /**
     * 通信方式常量
     */
    public static final int BLE_WAY = 1;    // 蓝牙通道
    /**
     * Both WIFI_WAY and MQTT_WAY, and any other value except BLE_WAY, take the MQTT publish path.
     * Builder's way defaults to 0 when setWay is never called.
     */
    public static final int WIFI_WAY = 0;   // WiFi/局域网通道（通过 MQTT 发送）
    public static final int MQTT_WAY = 2;   // MQTT 通道

    private FentevelTaskListener<GWDevice> listener;
    private GWDevice gwDevice;
    private List<DataPoint> dataPoints;
    private int way;

    /**
     * References are copied from the builder without any checks. A null device or an empty list is
     * rejected only later, when executeTask runs.
     */
    private FentevelSetDataPointTask(Builder builder) {
        this.gwDevice = builder.gwDevice;
        this.dataPoints = builder.dataPoints;
        this.way = builder.way;
        this.listener = builder.listener;
    }

    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onComplete(GWDevice gwDevice) {
        if (listener != null) {
            listener.onComplete(gwDevice);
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
        // Only exceptions thrown before executeTask returns are caught here, and onStart has
        // already been sent by then, so the listener sees onStart followed by
        // DATA_POINT_UNKNOWN_ERROR.
        try {
            // 任务开始
            onStart();
            // 设置数据点
            setDeviceDataPoints(gwDevice, dataPoints);
        } catch (Exception e) {
            FentevelLogUtil.e(TASK_NAME, "设置数据点异常: " + e.getMessage());
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DATA_POINT_UNKNOWN_ERROR));
        }
    }

    /**
     * 设置设备数据点
     *
     * @param gwDevice 目标设备
     * @param dataPoints 数据点列表
     */
    private void setDeviceDataPoints(GWDevice gwDevice, List<DataPoint> dataPoints) {
        if (gwDevice == null || dataPoints == null || dataPoints.isEmpty()) {
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.INVALID_PARAMETER));
            return;
        }

        final String productId = gwDevice.getProductId();

        // 1. 检查本地数据点定义缓存
        List<DataPoint> localDataPoints = UserManager.getInstance().getDataPointListByPid(productId);

        // 2. 如果存在，直接发送控制
        if (localDataPoints != null && !localDataPoints.isEmpty()) {
            // Only whether the cache is empty matters at this point; buildControlPayload reads the
            // cached definitions again when it builds the payload.
            sendDeviceDataPoints(gwDevice, dataPoints);
            return;
        }

        // productId is checked only on a cache miss, because it is needed as the key for the
        // fetch.
        if (isBlank(productId)) {
            onError(FentevelErrorCode.createError(
                FentevelErrorCode.ErrorCode.INVALID_PARAMETER,
                "控制设备缺少 productId，无法获取数据点定义"
            ));
            return;
        }

        // 3. 否则主动拉取并缓存数据点定义，拉取完成后继续控制
        FentevelLogUtil.d(TASK_NAME, "数据点定义缓存为空，控制前主动拉取, productId=" + productId);
        // The fetch task is built and run inline, and its listener resumes the control step or
        // forwards its error as this task's error.
        FentevelSDK.getDataPointList()
            .setProductId(productId)
            .setListener(new FentevelTaskListener<List<DataPoint>>() {
                @Override
                public void onStart() {
                    // 拉取开始，无需处理
                }

                @Override
                public void onComplete(List<DataPoint> result) {
                    if (result != null && !result.isEmpty()) {
                        FentevelLogUtil.d(TASK_NAME, "数据点定义拉取完成，继续控制, productId=" + productId + ", count=" + result.size());
                        // The fetched list itself is not passed on; buildControlPayload looks the
                        // definitions up in UserManager again by the same productId.
                        sendDeviceDataPoints(gwDevice, dataPoints);
                    } else {
                        FentevelSetDataPointTask.this.onError(FentevelErrorCode.createError(
                            FentevelErrorCode.ErrorCode.DATA_POINT_LIST_GET_FAILED,
                            "数据点定义为空，无法下发控制"
                        ));
                    }
                }

                @Override
                public void onError(FentevelErrorCode error) {
                    FentevelLogUtil.e(TASK_NAME, "控制前拉取数据点定义失败, productId=" + productId + ", error=" + error);
                    FentevelSetDataPointTask.this.onError(error);
                }
            })
            .build()
            .executeTask();
    }

    /**
     * 发送数据点到设备
     * 
     * @param gwDevice 目标设备
     * @param dataPoints 数据点列表
     */
    private void sendDeviceDataPoints(GWDevice gwDevice, List<DataPoint> dataPoints) {
        // The log prints "MQTT" for any way other than BLE_WAY, including WIFI_WAY.
        FentevelLogUtil.d(TASK_NAME, "setDeviceDataPoints, deviceId=" + gwDevice.getDeviceId() + ", way=" + (way == BLE_WAY ? "BLE" : "MQTT"));
        Map<String, Object> propertyMap;
        try {
            propertyMap = buildControlPayload(gwDevice, dataPoints);
        } catch (IllegalArgumentException e) {
            // buildControlPayload throws IllegalArgumentException when a point has neither a
            // matching definition nor a type of its own; that exception becomes INVALID_PARAMETER
            // carrying its message.
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.INVALID_PARAMETER, e.getMessage()));
            return;
        }

        if (way == BLE_WAY) {
            // BLE 通道：通过蓝牙发送
            BleDeviceManager.getInstance().sendDataToBleDevice(new Gson().toJson(propertyMap), new BleDeviceManager.WriteResultCallback() {
                @Override
                public void onComplete() {
                    FentevelSetDataPointTask.this.onComplete(gwDevice);
                }

                @Override
                public void onFailed(FentevelErrorCode error) {
                    FentevelSetDataPointTask.this.onError(error);
                }
            });
        } else {
            publishDataPointsByMqtt(gwDevice, propertyMap);
        }
    }

    private void publishDataPointsByMqtt(final GWDevice device, Map<String, Object> propertyMap) {
        String productKey = device.getProductKey();
        if (isBlank(productKey)) {
            productKey = UserManager.getInstance().getProductKeyByPid(device.getProductId());
        }
        // The thing name is the device name when present; otherwise it is the device MAC passed
        // through Utils.normalizeMac.
        String thingName = !isBlank(device.getDeviceName()) ? device.getDeviceName() : Utils.normalizeMac(device.getMac());
        if (isBlank(productKey) || isBlank(thingName)) {
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.INVALID_PARAMETER, "MQTT 控制缺少 productKey 或 thingName"));
            return;
        }

        IMqttManager mqttManager = FentevelSDK.mqtt();
        if (!mqttManager.isConnected()) {
            // A connection attempt is started, but the task fails at once with
            // DATA_POINT_SET_FAILED instead of waiting for it; the caller has to run the task
            // again later.
            MqttManagerFactory.ensureMqttConnected(FentevelSDK.getInstance().getConfig().getContext());
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DATA_POINT_SET_FAILED, "MQTT 未连接，请稍后重试"));
            return;
        }

        String payload = new Gson().toJson(propertyMap);
        FentevelLogUtil.d(TASK_NAME, "MQTT control, productKey=" + productKey + ", thingName=" + thingName + ", payload=" + payload);
        mqttManager.controlDevice(productKey, thingName, payload, new IMqttManager.MqttPublishListener() {
            @Override
            public void onSuccess() {
                FentevelSetDataPointTask.this.onComplete(device);
            }

            @Override
            public void onFailure(String errorMsg) {
                FentevelLogUtil.e(TASK_NAME, "MQTT control failed: " + errorMsg);
                FentevelSetDataPointTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DATA_POINT_SET_FAILED, "MQTT 下发失败: " + errorMsg));
            }
        });
    }

    /**
     * For example, points [id 3, value 20.0] with a cached definition whose index is "3" and
     * dataType is 1 give {"time": <epoch seconds>, "data": {"3": {"type": 1, "value": 20}}}. The
     * keys stay in insertion order because LinkedHashMap is used.
     */
    static Map<String, Object> buildControlPayload(GWDevice device, List<DataPoint> points) {
        List<DataPoint> definedPoints = UserManager.getInstance().getDataPointListByPid(device.getProductId());
        Map<String, Object> propertyMap = new LinkedHashMap<>();
        propertyMap.put("time", System.currentTimeMillis() / 1000);

        Map<String, Object> dataListMap = new LinkedHashMap<>();
        for (DataPoint dp : points) {
            int resolvedType = dp.getType();
            boolean matchedDefinition = false;
            if (definedPoints != null) {
                for (DataPoint defined : definedPoints) {
                    // Definitions are matched by comparing the point's id, as a string, with the
                    // definition's index. The first match wins and its dataType replaces the
                    // point's own type.
                    if (String.valueOf(dp.getId()).equals(defined.getIndex())) {
                        resolvedType = defined.getDataType();
                        matchedDefinition = true;
                        break;
                    }
                }
            }
            // A point's own type is used only when no definition matches, and a type of 0 without
            // a definition aborts the whole payload.
            if (!matchedDefinition && resolvedType == 0) {
                throw new IllegalArgumentException("未找到数据点 " + dp.getId() + " 的类型定义，无法下发控制");
            }

            Map<String, Object> dataMap = new LinkedHashMap<>();
            dataMap.put("type", resolvedType);
            dataMap.put("value", normalizeValue(dp.getValue()));
            // Duplicate ids overwrite the earlier entry, which keeps its original position in the
            // map.
            dataListMap.put(String.valueOf(dp.getId()), dataMap);
        }
        propertyMap.put("data", dataListMap);
        return propertyMap;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * 任务构建器
     */
    public static class Builder {
        private GWDevice gwDevice;
        private List<DataPoint> dataPoints;
        private int way;
        private FentevelTaskListener<GWDevice> listener;

        public Builder setWay(int way) {
            this.way = way;
            return this;
        }

        public Builder setGWDevice(GWDevice gwDevice) {
            this.gwDevice = gwDevice;
            return this;
        }

        public Builder setDataPoints(List<DataPoint> dataPoints) {
            this.dataPoints = dataPoints;
            return this;
        }

        public Builder setListener(FentevelTaskListener<GWDevice> listener) {
            this.listener = listener;
            return this;
        }

        public FentevelSetDataPointTask build() {
            return new FentevelSetDataPointTask(this);
        }
    }

    /**
     * 整数值的 Double 转为 long，避免 JSON 序列化成 20.0。
     */
    private static Object normalizeValue(Object value) {
        if (value instanceof Double) {
            double doubleValue = (Double) value;
            // NaN fails the equality test and is returned unchanged, and infinities are excluded
            // explicitly. So 20.0 becomes 20, while 20.5 and Float values pass through as they
            // are.
            if (doubleValue == Math.floor(doubleValue) && !Double.isInfinite(doubleValue)) {
                return (long) doubleValue;
            }
        }
        return value;
    }
}

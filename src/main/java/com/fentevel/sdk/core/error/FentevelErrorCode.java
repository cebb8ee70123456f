/*
 * Describes SDK errors as a fixed catalogue plus a per-failure wrapper. Each ErrorCode constant
 * carries a GW-prefixed SDK code, a legacy numeric code, a default message, a domain, a stage name
 * and a retryable flag. A FentevelErrorCode instance wraps one constant and delegates most getters
 * to it. It adds an optional custom message, server and native codes, and a detail map. Instances
 * are built through the constructors or createError and then enriched by chaining the with
 * methods, which mutate and return the same object.
 */
package com.fentevel.sdk.core.error;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * FenteVel SDK 错误码封装类
 */
public class FentevelErrorCode {
    
    /**
     * 错误码枚举
     */
    public enum ErrorCode {
        /**
         * Constants are grouped by sdkCode range: 1xxx common, 20xx network, 21xx auth, 3xxx BLE,
         * scan and connection, 40xx provisioning, 41xx binding, 5xxx device and data points, and
         * 9999 as the fallback. The second argument is the legacy code that getCode returns, and
         * the final boolean is what isRetryable reports.
         */
        SUCCESS("GW-0000", "0000", "操作成功", "common", "COMPLETE", false),

        NOT_INITIALIZED("GW-1001", "103", "SDK 未初始化", "common", "INITIALIZE", false),
        INVALID_PARAMETER("GW-1002", "101", "无效参数", "common", "VALIDATE", false),
        TASK_CANCELLED("GW-1003", "104", "任务已取消", "common", "CANCEL", true),
        OPERATION_CONFLICT("GW-1004", "105", "已有同类型任务正在执行", "common", "START", true),
        INTERNAL_ERROR("GW-1099", "102", "SDK 内部错误", "common", "INTERNAL", false),

        NETWORK_UNAVAILABLE("GW-2001", "9001", "网络不可用", "network", "CONNECT", true),
        REQUEST_TIMEOUT("GW-2002", "9002", "接口请求超时", "network", "REQUEST", true),
        HTTP_ERROR("GW-2003", "9003", "HTTP 请求失败", "network", "RESPONSE", true),
        SERVER_ERROR("GW-2004", "9004", "服务端返回失败", "network", "RESPONSE", false),

        UNAUTHORIZED("GW-2101", "9005", "登录状态已失效", "auth", "AUTHORIZE", false),
        LOGIN_UNKNOWN_ERROR("GW-2102", "4001", "授权过程中发生异常", "auth", "AUTHORIZE", false),

        BLE_POWERED_OFF("GW-3001", "1101", "蓝牙未开启", "ble", "PRECHECK", true),
        BLE_PERMISSION_DENIED("GW-3002", "1102", "缺少蓝牙权限", "ble", "PRECHECK", false),
        BLE_UNSUPPORTED("GW-3003", "1103", "设备不支持蓝牙", "ble", "PRECHECK", false),
        BLE_RESETTING("GW-3004", "1104", "蓝牙正在重置", "ble", "PRECHECK", true),

        SCAN_DEVICE_START_ERROR("GW-3101", "1001", "开启蓝牙扫描失败", "scan", "START", true),
        SCAN_DEVICE_ERROR("GW-3102", "1002", "设备扫描时发生异常", "scan", "SCANNING", true),

        DEVICE_NOT_FOUND("GW-3201", "3005", "扫描超时，未发现目标设备", "connection", "SCAN_TARGET", true),
        CONNECTION_TIMEOUT("GW-3202", "3006", "蓝牙连接超时", "connection", "CONNECT", true),
        BLE_CONNECTION_FAILED("GW-3203", "3004", "蓝牙连接失败", "connection", "CONNECT", true),
        DISCONNECT_ERROR("GW-3204", "3002", "连接发生了断开", "connection", "CONNECTED", true),
        SERVICE_DISCOVERY_FAILED("GW-3205", "3007", "蓝牙服务发现失败", "connection", "DISCOVER_SERVICE", true),
        CHARACTERISTIC_DISCOVERY_FAILED("GW-3206", "3008", "蓝牙特征发现失败", "connection", "DISCOVER_CHARACTERISTIC", true),
        NOTIFY_ENABLE_FAILED("GW-3207", "3009", "蓝牙通知开启失败", "connection", "ENABLE_NOTIFY", true),
        UNSUPPORTED_CONNECTION_TYPE("GW-3208", "3001", "当前不支持此连接方式", "connection", "VALIDATE", false),
        CONNECTION_UNKNOWN_ERROR("GW-3299", "3003", "连接过程中发生异常", "connection", "INTERNAL", true),

        PROVISION_DEVICE_NOT_FOUND("GW-4001", "6007", "未发现配网设备", "provisioning", "SCAN_TARGET", true),
        DEVICE_ADD_CONNECT_FAILED("GW-4002", "6003", "配网蓝牙连接失败", "provisioning", "CONNECT", true),
        PROVISION_NOTIFY_FAILED("GW-4003", "6008", "配网通知开启失败", "provisioning", "ENABLE_NOTIFY", true),
        PROVISION_MTU_ACK_TIMEOUT("GW-4004", "6009", "等待 MTU ACK 超时", "provisioning", "WAIT_MTU_ACK", true),
        PROVISION_MTU_ACK_WRITE_FAILED("GW-4005", "6010", "MTU ACK 写入失败", "provisioning", "WRITE_MTU_ACK", true),
        DEVICE_ADD_GET_CER_FAILED("GW-4006", "6005", "获取设备证书失败", "provisioning", "GET_CERTIFICATE", true),
        PROVISION_ENCODE_FAILED("GW-4007", "6011", "配网数据编码失败", "provisioning", "ENCODE_PAYLOAD", false),
        PROVISION_WRITE_FAILED("GW-4008", "6012", "配网数据写入失败", "provisioning", "WRITE_PAYLOAD", true),
        PROVISION_RESULT_TIMEOUT("GW-4009", "6013", "等待设备配网结果超时", "provisioning", "WAIT_DEVICE_RESULT", true),
        DEVICE_ADD_FAILED("GW-4010", "6001", "设备拒绝配网", "provisioning", "DEVICE_RESULT", false),
        WIFI_CREDENTIAL_INVALID("GW-4011", "6014", "Wi-Fi 账号或密码错误", "provisioning", "DEVICE_RESULT", false),
        DEVICE_ONLINE_FAILED("GW-4012", "6015", "设备上线失败", "provisioning", "WAIT_DEVICE_ONLINE", true),
        DEVICE_ADD_LOST_PID_FAILED("GW-4013", "6004", "设备 PID 或 PK 不匹配", "provisioning", "VALIDATE_DEVICE", false),
        DEVICE_ADD_UNKNOWN_ERROR("GW-4099", "6002", "添加设备过程中发生异常", "provisioning", "INTERNAL", true),
        DEVICE_ADD_BIND_FAILED("GW-4101", "6006", "调用绑定设备接口失败", "binding", "BIND", true),
        DEVICE_BIND_TIMEOUT("GW-4102", "6016", "等待设备绑定超时", "binding", "BIND", true),

        DEVICE_NOT_IN_CACHE("GW-5001", "5004", "未找到设备", "device", "LOOKUP", false),
        DATA_POINT_GET_OFFLINE_FAILED("GW-5002", "5003", "设备处于离线状态", "device", "PRECHECK", true),
        DATA_POINT_GET_FAILED("GW-5101", "5001", "获取数据点失败", "dataPoint", "GET", true),
        DATA_POINT_SET_FAILED("GW-5102", "2001", "设置数据点失败", "dataPoint", "SET", true),
        DATA_POINT_BLE_WRITE_FAILED("GW-5103", "2003", "数据点蓝牙写入失败", "dataPoint", "BLE_WRITE", true),
        DATA_POINT_ACK_TIMEOUT("GW-5104", "2004", "等待数据点响应超时", "dataPoint", "WAIT_ACK", true),
        DATA_POINT_LIST_GET_FAILED("GW-5201", "8001", "获取产品数据点列表失败", "dataPoint", "GET_SCHEMA", true),
        SYNC_DEVICE_ERROR("GW-5301", "7001", "同步设备列表失败", "device", "SYNC_LIST", true),
        DATA_POINT_UNKNOWN_ERROR("GW-5199", "2002", "数据点操作发生异常", "dataPoint", "INTERNAL", true),
        DATA_POINT_GET_UNKNOWN_ERROR("GW-5199", "5002", "数据点操作发生异常", "dataPoint", "INTERNAL", true),
        DATA_POINT_LIST_GET_UNKNOWN_ERROR("GW-5299", "8002", "获取数据点列表时发生异常", "dataPoint", "INTERNAL", true),

        UNKNOWN_ERROR("GW-9999", "102", "未知错误", "unknown", "UNKNOWN", false);

        private final String sdkCode;
        /**
         * getCode returns this value, so callers using getCode see the numeric code, such as "103"
         * for NOT_INITIALIZED, and not the GW- code.
         */
        private final String legacyCode;
        private final String message;
        /**
         * Domain and stage are plain strings, not enums, so they are matched by text;
         * DATA_POINT_ACK_TIMEOUT, for example, has domain "dataPoint" and stage "WAIT_ACK".
         */
        private final String domain;
        private final String stage;
        private final boolean retryable;

        ErrorCode(String sdkCode, String legacyCode, String message, String domain, String stage, boolean retryable) {
            this.sdkCode = sdkCode;
            this.legacyCode = legacyCode;
            this.message = message;
            this.domain = domain;
            this.stage = stage;
            this.retryable = retryable;
        }
        
        /**
         * Returns the legacy code despite the name; getSdkCode gives the GW- form.
         */
        public String getCode() {
            return legacyCode;
        }

        public String getSdkCode() {
            return sdkCode;
        }
        
        public String getMessage() {
            return message;
        }

        public String getDomain() {
            return domain;
        }

        public String getStage() {
            return stage;
        }

        public boolean isRetryable() {
            return retryable;
        }
        
        @Override
        public String toString() {
            // Only the two codes and the message appear; domain, stage and retryable are left out
            // of the text.
            return "ErrorCode{" +
                    "sdkCode='" + sdkCode + '\'' +
                    ", legacyCode='" + legacyCode + '\'' +
                    ", message='" + message + '\'' +
                    '}';
        }
    }
    
    /**
     * Set only in the constructors. Every delegating getter dereferences it, so a null errorCode
     * makes them throw NullPointerException.
     */
    private ErrorCode errorCode;
    /**
     * Overrides the enum message in getErrorMsg when it is non-empty.
     */
    private String customMessage;
    /**
     * Both codes are stored as strings, whatever type was passed to the with methods.
     */
    private String serverCode;
    private String nativeCode;
    /**
     * Insertion-ordered, so details come back in the order they were first added.
     */
    private final Map<String, Object> details = new LinkedHashMap<>();
    
    /**
     * 构造函数
     */
    public FentevelErrorCode(ErrorCode errorCode) {
        // customMessage stays null, so getErrorMsg falls back to the enum message.
        this.errorCode = errorCode;
    }
    
    /**
     * 构造函数（带自定义消息）
     */
    public FentevelErrorCode(ErrorCode errorCode, String customMessage) {
        this.errorCode = errorCode;
        this.customMessage = customMessage;
    }
    
    /**
     * 获取错误码（兼容旧字段）
     */
    public String getErrorCode() {
        return errorCode.getCode();
    }

    public String getSdkCode() {
        return errorCode.getSdkCode();
    }
    
    /**
     * 获取错误消息
     */
    public String getErrorMsg() {
        // An empty custom message is treated as absent, so new FentevelErrorCode(TASK_CANCELLED,
        // "") returns "任务已取消".
        if (customMessage != null && !customMessage.isEmpty()) {
            return customMessage;
        }
        return errorCode.getMessage();
    }

    public String getDomain() {
        return errorCode.getDomain();
    }

    public String getStage() {
        return errorCode.getStage();
    }

    public boolean isRetryable() {
        return errorCode.isRetryable();
    }

    public String getServerCode() {
        return serverCode;
    }

    public String getNativeCode() {
        return nativeCode;
    }

    public Map<String, Object> getDetails() {
        // Read-only view over the live map: later withDetail calls show through a view obtained
        // earlier, and calling put on the view throws UnsupportedOperationException.
        return Collections.unmodifiableMap(details);
    }

    public FentevelErrorCode withServerCode(Object code) {
        // String.valueOf turns, for example, Integer 401 into "401", and passing null clears a
        // previously set code.
        this.serverCode = code == null ? null : String.valueOf(code);
        return this;
    }

    public FentevelErrorCode withNativeCode(Object code) {
        // Same conversion as withServerCode. The instance is changed in place, so every holder of
        // a shared FentevelErrorCode sees the new code.
        this.nativeCode = code == null ? null : String.valueOf(code);
        return this;
    }

    public FentevelErrorCode withDetail(String key, Object value) {
        // Null keys and null values are skipped without error. A repeated key replaces the value
        // but keeps its original position in iteration order.
        if (key != null && value != null) {
            details.put(key, value);
        }
        return this;
    }
    
    /**
     * 静态方法：创建错误码实例
     */
    public static FentevelErrorCode createError(ErrorCode errorCode) {
        // Equivalent to the one-argument constructor; there is no caching, so each call returns a
        // new instance.
        return new FentevelErrorCode(errorCode);
    }
    
    /**
     * 静态方法：创建错误码实例（带自定义消息）
     */
    public static FentevelErrorCode createError(ErrorCode errorCode, String customMessage) {
        // Same as the two-argument constructor, so the empty-message fallback in getErrorMsg
        // applies here too.
        return new FentevelErrorCode(errorCode, customMessage);
    }
}

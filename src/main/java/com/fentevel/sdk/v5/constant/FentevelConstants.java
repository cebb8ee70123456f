/*
 * Holds the SDK's shared constants, grouped into nested classes: BLE service and characteristic
 * UUIDs with link defaults, MQTT platform names, provisioning certificate platform codes, BLE
 * protocol type codes and network-configuration command IDs. The only logic maps an MQTT platform
 * name to a certificate platform code.
 */
package com.fentevel.sdk.v5.constant;

import java.util.UUID;

/**
 * Fentevel SDK 系统常量
 */
public class FentevelConstants {
    public static final String VERSION = "1.0.8";

    /**
     * BLE 相关常量
     */
    public static class Ble {
        // 配置服务
        public static final UUID CONFIG_SERVICE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
        public static final UUID CONFIG_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");
        public static final UUID CONFIG_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

        // 数据服务
        public static final UUID DATA_SERVICE_UUID = UUID.fromString("0000ee01-0000-1000-8000-00805F9B34FB");
        public static final UUID DATA_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ee03-0000-1000-8000-00805F9B34FB");
        public static final UUID DATA_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ee02-0000-1000-8000-00805F9B34FB");

        public static final String DEFAULT_ENCRYPTION_KEY = "41";
        public static final int DEFAULT_MTU = 512;
        public static final int DEFAULT_DATA_LENGTH = 18;
        public static final int MTU_OVERHEAD = 5;

        public static final String DIRTY_DATA_MARKER = "02030405060708090A0B0C0D0E";
    }

    /**
     * MQTT 平台类型
     */
    public static class MqttPlatform {
        public static final String AWS = "AWS";
        public static final String PAHO = "PAHO";
        public static final String ALI = "ALI";
    }

    /**
     * 配网证书平台常量。
     * <p>
     * 值 1 为阿里；值 2 为 AWS；3 为预留值。
     */
    public static class DeviceCertificatePlatform {
        public static final int ALI = 1;
        public static final int AWS = 2;
        public static final int RESERVED = 3;

        public static int fromMqttPlatform(String mqttPlatform) {
            // Only a case-insensitive match on AWS, such as "aws", gives 2. Every other value
            // gives ALI (1), including PAHO, an unknown name or null, because equalsIgnoreCase
            // returns false for null; RESERVED is never returned here.
            return MqttPlatform.AWS.equalsIgnoreCase(mqttPlatform) ? AWS : ALI;
        }
    }

    /**
     * BLE 协议类型常量
     */
    public static class BleProtocolType {
        public static final int COMBO_WIFI_V27 = 1;
        public static final int COMBO_WIFI_V3 = 2;
        public static final int COMBO_WIFI_V5 = 3;
        public static final int COMBO_WIFI_V51 = 4;
    }

    /**
     * 网络配置 CID 常量
     */
    public static class ConfigNetworkCID {
        public static final int CONFIG_NETWORK_SEND = 30005;
        public static final int CONFIG_NETWORK_SEND_CER = 30009;
        public static final int CONFIG_NETWORK_RECEIVE_RESULT = 30011;
        public static final int CONFIG_NETWORK_RECEIVE_CER = 30006;
        public static final int CONFIG_NETWORK_RECEIVE_MTU = 30012;
    }
}

package com.fentevel.sdk.core.mqtt;

import android.content.Context;

/**
 * MQTT 管理器接口
 * 
 * <p>提供统一的 MQTT 连接、订阅、发布、断开功能，支持 AWS IoT 和 Paho MQTT 两种实现。</p>
 * 
 * <p>主要功能：</p>
 * <ul>
 *     <li>连接管理：初始化、连接、断开 MQTT 服务器</li>
 *     <li>主题订阅：订阅设备上报主题和自定义主题</li>
 *     <li>消息发布：发布控制命令到指定主题</li>
 *     <li>消息监听：接收和处理 MQTT 消息</li>
 *     <li>设备控制：便捷的设备控制方法</li>
 * </ul>
 */
public interface IMqttManager {
    /**
     * MQTT 连接状态监听器
     * 
     * <p>监听 MQTT 连接状态的变化，包括连接成功、失败和状态变化。</p>
     */
    interface MqttConnectListener {
        /**
         * 连接成功回调
         * 
         * <p>MQTT 连接建立成功时调用。</p>
         */
        void onConnectSuccess();

        /**
         * 连接失败回调
         * 
         * <p>MQTT 连接建立失败时调用。</p>
         * 
         * @param error 错误信息，描述连接失败的原因
         */
        void onConnectFail(String error);

        /**
         * 连接状态变化回调
         * 
         * <p>MQTT 连接状态发生变化时调用。</p>
         * 
         * @param status 状态描述
         */
        void onConnectStatusChange(String status);
    }

    /**
     * MQTT 消息监听器
     * 
     * <p>监听从 MQTT 服务器接收到的消息，包括设备上报数据和自定义消息。</p>
     */
    interface MqttMessageListener {
        /**
         * 消息接收回调
         * 
         * <p>接收到 MQTT 消息时调用。</p>
         * 
         * @param topic 消息主题
         * @param message 消息内容（JSON 格式字符串）
         */
        void onMessageReceived(String topic, String message);
    }

    /**
     * MQTT 发布结果监听器
     * 
     * <p>监听消息发布的结果，包括发布成功和失败。</p>
     */
    interface MqttPublishListener {
        /**
         * 发布成功回调
         * 
         * <p>消息发布成功时调用。</p>
         */
        void onSuccess();

        /**
         * 发布失败回调
         * 
         * <p>消息发布失败时调用。</p>
         * 
         * @param error 错误信息，描述发布失败的原因
         */
        void onFailure(String error);
    }

    /**
     * 初始化 MQTT 连接
     * 
     * <p>使用指定的配置信息初始化 MQTT 连接，但不立即连接服务器。</p>
     * 
     * @param context Android 上下文，用于获取系统服务
     * @param clientId MQTT 客户端 ID，必须唯一
     * @param endpoint MQTT 服务器地址
     *                 例如："xxx.iot.region.amazonaws.com"
     * @param username MQTT 用户名
     * @param password MQTT 密码
     */
    void init(Context context, String clientId, String endpoint, String username, String password);

    /**
     * 连接 MQTT 服务器
     * 
     * <p>建立与 MQTT 服务器的连接。</p>
     * 
     * @param listener 连接状态监听器，用于接收连接结果通知
     */
    void connect(MqttConnectListener listener);

    /**
     * 断开 MQTT 连接
     * 
     * <p>断开与 MQTT 服务器的连接。</p>
     */
    void disconnect();

    /**
     * 订阅设备上报主题
     * 
     * <p>订阅指定设备的数据上报主题，设备上报的数据将通过 
     * {@link MqttMessageListener} 接收。</p>
     * 
     * @param productKey 产品 Key，用于构建订阅主题
     * @param mac 设备 MAC，用于构建订阅主题
     */
    void subscribeDeviceTopic(String productKey, String mac);

    /**
     * 订阅自定义主题
     * 
     * <p>订阅指定的 MQTT 主题，支持通配符订阅。</p>
     * 
     * <p>主题格式说明：</p>
     * <ul>
     *     <li>单级通配符：+ （例如："sensors/+/temperature"）</li>
     *     <li>多级通配符：# （例如："sensors/#"）</li>
     * </ul>
     * 
     * @param topic MQTT 主题，支持通配符
     */
    void subscribeTopic(String topic);

    /**
     * 取消订阅主题
     * 
     * <p>取消对指定主题的订阅，不再接收该主题的消息。</p>
     * 
     * @param topic 要取消订阅的主题
     */
    void unsubscribeTopic(String topic);

    /**
     * 发布消息
     * 
     * <p>向指定主题发布 MQTT 消息，支持字符串格式的 JSON 消息。</p>
     * 
     * @param topic 目标主题
     * @param payload 消息内容（JSON 格式字符串）
     */
    void publish(String topic, String payload);

    /**
     * 发布消息（带回调）
     * 
     * <p>向指定主题发布 MQTT 消息，并通过回调接收发布结果。</p>
     * 
     * @param topic 目标主题
     * @param payload 消息内容（JSON 格式字符串）
     * @param listener 发布结果监听器，用于接收发布成功或失败的通知
     */
    void publish(String topic, String payload, MqttPublishListener listener);

    /**
     * 设置消息监听器
     * 
     * <p>设置用于接收 MQTT 消息的监听器，所有订阅主题接收到的消息
     * 都会通过此监听器回调。</p>
     * 
     * @param listener 消息监听器，用于接收 MQTT 消息
     */
    void setMessageListener(MqttMessageListener listener);

    /**
     * 控制设备
     * 
     * <p>向指定设备发送控制命令。</p>
     * 
     * @param productKey 产品 Key，用于构建发布主题
     * @param thingName 设备名称，用于构建发布主题
     * @param params 控制参数（JSON 格式字符串）
     */
    void controlDevice(String productKey, String thingName, String params);

    /**
     * 控制设备（带发布结果回调）
     * 
     * <p>向指定设备发送控制命令，并通过回调接收发布结果。</p>
     * 
     * @param productKey 产品 Key，用于构建发布主题
     * @param thingName 设备名称，用于构建发布主题
     * @param params 控制参数（JSON 格式字符串）
     * @param listener 发布结果监听器，用于接收发布成功或失败的通知
     */
    void controlDevice(String productKey, String thingName, String params, MqttPublishListener listener);

    /**
     * 查询 MQTT 连接状态
     * 
     * @return true 表示已连接，false 表示未连接或正在连接
     */
    boolean isConnected();

    /**
     * 检查是否需要定时调用设备状态 API
     * 
     * <p>检查是否需要定时调用 API 获取设备状态更新。</p>
     * 
     * @return true 表示需要定时调用，false 表示不需要
     */
    boolean isNeedToTimeCallApi();
}

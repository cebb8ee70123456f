/*
 * Keeps one process-wide MQTT connection on an Eclipse Paho asynchronous client, used to subscribe
 * to device topics, publish control payloads and pass incoming messages to a listener. init must
 * run before connect, which builds a fresh client with a clean session and automatic reconnect.
 * Success arrives either in the connect action listener or, after a drop, in connectComplete with
 * reconnect set. Two synchronized sets track topics: subscribedTopics holds broker-confirmed
 * subscriptions, while pendingTopics holds ones requested while offline or lost on a drop, and
 * both success paths replay pendingTopics. The volatile flags are written from Paho callback
 * threads and read by callers.
 */
package com.fentevel.sdk.core.mqtt.paho;

import android.content.Context;
import android.util.Log;

import com.fentevel.sdk.core.mqtt.IMqttManager;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.core.utils.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * 基于 Paho 的 MQTT 连接管理器
 */
public class PahoMqttManager implements IMqttManager {
    private static final String TAG = "PahoMqttManager";
    /**
     * Seconds, passed to setKeepAliveInterval.
     */
    private static final int KEEP_ALIVE_INTERVAL = 10;
    /**
     * Seconds, passed to setConnectionTimeout.
     */
    private static final int CONNECTION_TIMEOUT = 30;

    /**
     * Holder idiom: the JVM builds INSTANCE lazily and thread-safely the first time getInstance
     * touches Holder.
     */
    private static class Holder {
        private static final PahoMqttManager INSTANCE = new PahoMqttManager();
    }

    public static PahoMqttManager getInstance() {
        return Holder.INSTANCE;
    }

    private Context context;
    private String clientId;
    private String endpoint;
    private String username;
    private String password;
    private MqttAsyncClient mqttClient;
    /**
     * Set true only in the two connect-success callbacks; isConnected() also requires the live
     * client to agree.
     */
    private volatile boolean isConnected = false;
    /**
     * Guards against overlapping connect calls; it stays true after connectionLost while Paho
     * retries in the background.
     */
    private volatile boolean isConnecting = false;
    /**
     * Epoch millis of the latest connect or reconnect success, read by isNeedToTimeCallApi.
     */
    private long connectSuccessTime = 0;

    private MqttConnectListener connectListener;
    private MqttMessageListener messageListener;

    // 订阅主题管理，避免重复订阅；断线期间新订阅的 topic 暂存到 pendingTopics 待连上后再发
    private final Set<String> subscribedTopics = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Insertion order is kept so replay subscribes in the order topics were requested.
     */
    private final Set<String> pendingTopics = Collections.synchronizedSet(new LinkedHashSet<String>());

    private PahoMqttManager() {}

    public String getClientId() {
        return clientId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public void init(Context context, String clientId, String endpoint, String username, String password) {
        this.context = context.getApplicationContext();
        this.clientId = clientId;
        this.endpoint = endpoint;
        this.username = username;
        this.password = password;
        FentevelLogUtil.d(TAG, "init, clientId=" + clientId + ", endpoint=" + endpoint);
    }

    @Override
    public void connect(final MqttConnectListener listener) {
        // Stored before validation, so later callbacks, including reconnect and connection loss,
        // go to the most recent caller's listener.
        this.connectListener = listener;

        if (endpoint == null || endpoint.isEmpty()) {
            FentevelLogUtil.e(TAG, "connect failed: endpoint is empty");
            if (listener != null) {
                listener.onConnectFail("endpoint is empty");
            }
            return;
        }

        // 防止重复连接：若已连接或正在连接中则忽略
        synchronized (this) {
            if (isConnected()) {
                FentevelLogUtil.d(TAG, "already connected, skip duplicate connect");
                if (listener != null) {
                    listener.onConnectSuccess();
                }
                return;
            }
            // A second caller gets no callback here, but its listener already replaced
            // connectListener, so it receives the first attempt's outcome.
            if (isConnecting) {
                FentevelLogUtil.d(TAG, "connection already in progress, skip duplicate connect");
                return;
            }
            isConnecting = true;
        }

        try {
            // 若已有旧 client 且已连接，先断开；未连上的旧 client 直接关闭
            if (mqttClient != null && mqttClient.isConnected()) {
                disconnect();
            } else if (mqttClient != null) {
                mqttClient.close();
            }
            
            // MemoryPersistence keeps in-flight QoS state in memory only, so nothing survives a
            // process restart.
            mqttClient = new MqttAsyncClient(endpoint, clientId, new MemoryPersistence());
            mqttClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // The first connect is reported by onSuccess below; returning here avoids a
                    // second replay and a duplicate success callback.
                    if (!reconnect) {
                        return;
                    }
                    // 自动重连成功回调：Paho 底层 setAutomaticReconnect(true) 的重连走这里
                    // 而非手动调用 connect() 后的 onSuccess，因此 pendingTopics 需要在此处统一消费
                    isConnected = true;
                    isConnecting = false;
                    connectSuccessTime = System.currentTimeMillis();
                    FentevelLogUtil.d(TAG, "automatic reconnect success, resubscribing topics");

                    subscribePendingTopics();

                    if (connectListener != null) {
                        connectListener.onConnectStatusChange("Connected");
                        connectListener.onConnectSuccess();
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    isConnected = false;
                    // isConnected() is now false, so subscribeTopic queues new topics into
                    // pendingTopics until the reconnect finishes.
                    isConnecting = true; // 设置为正在连接中，表示会进行自动重连
                    // 断线时把当前已订阅的 topic 并入 pending 待重连后重订阅
                    synchronized (subscribedTopics) {
                        pendingTopics.addAll(subscribedTopics);
                        subscribedTopics.clear();
                    }
                    String errorMsg = "connection lost: ";
                    if (cause != null) {
                        errorMsg += cause.getMessage();
                        FentevelLogUtil.e(TAG, errorMsg, cause);
                        // 打印完整的堆栈跟踪
                        Log.e(TAG, "connection lost stack trace", cause);
                    } else {
                        errorMsg += "unknown";
                        FentevelLogUtil.e(TAG, errorMsg);
                    }
                    if (connectListener != null) {
                        connectListener.onConnectStatusChange("Disconnected");
                    }
                    // 由于启用了自动重连，Paho会自动尝试重连
                    FentevelLogUtil.d(TAG, "Automatic reconnect is enabled, will attempt to reconnect");
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    String payload = new String(message.getPayload());
                    FentevelLogUtil.d(TAG, "message arrived, topic=" + topic + ", payload=" + payload);
                    
                    if (messageListener != null) {
                        messageListener.onMessageReceived(topic, payload);
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    FentevelLogUtil.d(TAG, "message delivery complete");
                }
            });

            MqttConnectOptions options = new MqttConnectOptions();
            // A clean session means the broker drops subscriptions on every connect, which is why
            // topics must be resubscribed after each reconnect.
            options.setCleanSession(true);
            // 心跳间隔（秒）
            options.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
            // 设置连接超时时间（秒）
            options.setConnectionTimeout(CONNECTION_TIMEOUT);
            // 启用自动重连机制
            options.setAutomaticReconnect(true);
            FentevelLogUtil.d(TAG, "MQTT connect options configured: automaticReconnect=true, keepAlive=" + KEEP_ALIVE_INTERVAL + "s, timeout=" + CONNECTION_TIMEOUT + "s");

            // Empty strings count as absent, so no credential is sent.
            if (username != null && !username.isEmpty()) {
                options.setUserName(username);
            }
            if (password != null && !password.isEmpty()) {
                options.setPassword(password.toCharArray());
            }

            FentevelLogUtil.d(TAG, "connecting to " + endpoint);
            // Returns at once; the outcome is delivered later on a Paho thread through this
            // listener.
            mqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    isConnected = true;
                    isConnecting = false;
                    connectSuccessTime = System.currentTimeMillis();
                    FentevelLogUtil.d(TAG, "connect success");
                    subscribePendingTopics();
                    if (connectListener != null) {
                        connectListener.onConnectStatusChange("Connected");
                        connectListener.onConnectSuccess();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // Clearing isConnecting lets a later connect call try again.
                    isConnected = false;
                    isConnecting = false;
                    String errorMsg = "connect failed: ";
                    if (exception != null) {
                        errorMsg += exception.getMessage();
                        FentevelLogUtil.e(TAG, errorMsg);
                        
                        // 特别处理MqttException，获取ReasonCode
                        if (exception instanceof MqttException) {
                            MqttException mqttEx = (MqttException) exception;
                            FentevelLogUtil.e(TAG, "MQTT Exception Reason Code: " + mqttEx.getReasonCode());
                            FentevelLogUtil.e(TAG, "MQTT Exception Message: " + mqttEx.getMessage());
                            Log.e(TAG, "MQTT connect failure stack trace", exception);
                        } else {
                            // 打印其他类型异常的堆栈跟踪
                            FentevelLogUtil.e(TAG, "Exception type: " + exception.getClass().getSimpleName());
                            Log.e(TAG, "Connect failure stack trace", exception);
                        }
                    } else {
                        errorMsg += "unknown error";
                        FentevelLogUtil.e(TAG, errorMsg);
                    }
                    if (connectListener != null) {
                        connectListener.onConnectFail(errorMsg);
                    }
                }
            });

        } catch (MqttException e) {
            // Reached when building the client or issuing the connect throws synchronously; the
            // async callbacks above are then never called.
            isConnected = false;
            isConnecting = false;
            String errorMsg = "connect exception: " + e.getMessage();
            FentevelLogUtil.e(TAG, errorMsg);
            
            // 特别处理MqttException，获取ReasonCode
            FentevelLogUtil.e(TAG, "MQTT Exception Reason Code: " + e.getReasonCode());
            FentevelLogUtil.e(TAG, "MQTT Exception Message: " + e.getMessage());
            // 打印堆栈跟踪
            Log.e(TAG, "MQTT exception stack trace", e);
            
            if (listener != null) {
                listener.onConnectFail(e.getMessage());
            }
        }
    }

    @Override
    public void disconnect() {
        // Flags are cleared first so isConnected() reports false even if closing the client
        // throws.
        isConnected = false;
        isConnecting = false;
        subscribedTopics.clear();
        pendingTopics.clear();
        if (mqttClient != null) {
            try {
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                // close releases the client's resources; the reference is dropped either way, so
                // the next connect always builds a new client.
                mqttClient.close();
            } catch (MqttException e) {
                FentevelLogUtil.e(TAG, "disconnect error: " + e.getMessage());
            }
            mqttClient = null;
        }
        FentevelLogUtil.d(TAG, "disconnected");
    }

    @Override
    public void subscribeDeviceTopic(String productKey, String mac) {
        // The topic has the form "/productKey/normalizedMac/user/update".
        String topic = buildDeviceTopic(productKey, mac);
        subscribeTopic(topic);
    }

    @Override
    public void subscribeTopic(final String topic) {
        // 检查是否已订阅，避免重复订阅
        if (subscribedTopics.contains(topic)) {
            FentevelLogUtil.d(TAG, "topic already subscribed, skip: " + topic);
            return;
        }
        // Covers both no client yet and the gap while Paho reconnects. Checked and queued under
        // the pendingTopics lock, so a reconnect's replay copy cannot miss the topic.
        synchronized (pendingTopics) {
            if (mqttClient == null || !mqttClient.isConnected()) {
                // 断线期间新订阅的 topic 暂存到 pendingTopics，在重连成功后的订阅流程中补发
                pendingTopics.add(topic);
                FentevelLogUtil.d(TAG, "mqtt not connected, topic added to pending queue: " + topic + ", pending=" + pendingTopics.size());
                return;
            }
        }
        doSubscribe(topic);
    }

    private void doSubscribe(final String topic) {
        try {
            // Subscribes at QoS 0. The topic is recorded only on broker acknowledgement, and a
            // failure leaves it in pendingTopics so the next connect success replays it.
            mqttClient.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    subscribedTopics.add(topic);
                    pendingTopics.remove(topic);
                    FentevelLogUtil.d(TAG, "subscribe success, topic=" + topic + ", total=" + subscribedTopics.size());
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    String errorMsg = exception != null ? exception.getMessage() : "unknown";
                    FentevelLogUtil.e(TAG, "subscribe failed, topic=" + topic + ", error=" + errorMsg);
                }
            });
        } catch (MqttException e) {
            FentevelLogUtil.e(TAG, "subscribe exception, topic=" + topic + ", error=" + e.getMessage());
        }
    }

    /** 连接成功后批量补发 pendingTopics 中的 topic */
    private void subscribePendingTopics() {
        // Called from both connect-success paths; nothing to do when every topic is already
        // confirmed.
        if (pendingTopics.isEmpty()) {
            return;
        }
        FentevelLogUtil.d(TAG, "subscribing pending topics, count=" + pendingTopics.size());
        // 拷贝一份避免迭代期间被修改
        Set<String> topicsToSubscribe;
        synchronized (pendingTopics) {
            topicsToSubscribe = new LinkedHashSet<String>(pendingTopics);
        }
        for (String topic : topicsToSubscribe) {
            // Skips topics confirmed after they were queued, so the broker is not asked twice.
            if (!subscribedTopics.contains(topic)) {
                doSubscribe(topic);
            }
        }
    }

    @Override
    public void unsubscribeTopic(String topic) {
        // Dropped from pendingTopics first, so a reconnect does not subscribe it again. When
        // offline it also leaves subscribedTopics, under the lock connectionLost holds, so a
        // connection loss whose callback has not run yet cannot carry it back into pendingTopics.
        synchronized (subscribedTopics) {
            pendingTopics.remove(topic);
            if (mqttClient == null || !mqttClient.isConnected()) {
                subscribedTopics.remove(topic);
                return;
            }
        }
        try {
            // The request is asynchronous; the topic is removed once the request is issued, not
            // when the broker confirms it.
            mqttClient.unsubscribe(topic);
            subscribedTopics.remove(topic);
            FentevelLogUtil.d(TAG, "unsubscribe success, topic=" + topic);
        } catch (MqttException e) {
            FentevelLogUtil.e(TAG, "unsubscribe error: " + e.getMessage());
        }
    }

    @Override
    public void publish(String topic, String payload) {
        publish(topic, payload, null);
    }

    @Override
    public void publish(final String topic, String payload, final MqttPublishListener listener) {
        // Fails fast with a listener callback instead of queueing, so offline publishes are lost.
        if (mqttClient == null || !mqttClient.isConnected()) {
            FentevelLogUtil.e(TAG, "publish failed: not connected");
            if (listener != null) {
                listener.onFailure("MQTT not connected");
            }
            return;
        }
        
        try {
            // Encoded with the platform default charset; a null payload throws here.
            MqttMessage message = new MqttMessage(payload.getBytes());
            // QoS 1: the client resends until the broker acknowledges, so the device may receive
            // duplicates.
            message.setQos(1);  // QoS 1：至少一次送达
            // 不保留消息
            message.setRetained(false);
            
            mqttClient.publish(topic, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    FentevelLogUtil.d(TAG, "publish success, topic=" + topic);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    String errorMsg = exception != null ? exception.getMessage() : "unknown";
                    FentevelLogUtil.e(TAG, "publish failed, topic=" + topic + ", error=" + errorMsg);
                    if (listener != null) {
                        listener.onFailure(errorMsg);
                    }
                }
            });
            
        } catch (MqttException e) {
            FentevelLogUtil.e(TAG, "publish exception, topic=" + topic + ", error=" + e.getMessage());
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        }
    }

    @Override
    public void controlDevice(String productKey, String mac, String params) {
        // Forwards with no listener, so the result is only logged.
        controlDevice(productKey, mac, params, null);
    }

    @Override
    public void controlDevice(String productKey, String thingName, String params, MqttPublishListener listener) {
        // For productKey "pk" and thingName " dev1 ", the topic is "/pk/dev1/user/get".
        String topic = buildDeviceControlTopic(productKey, thingName);
        // 将控制参数发布到设备的控制主题
        FentevelLogUtil.d(TAG, "control device, topic=" + topic + ", params=" + params);
        publish(topic, params, listener);
    }

    @Override
    public boolean isConnected() {
        // The flag alone is not enough: during a reconnect the client can be down while callbacks
        // lag, so the live client state is also required.
        return isConnected && mqttClient != null && mqttClient.isConnected();
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * True when disconnected, or within 10000 ms of the last connect success; for example 4000 ms
     * after connecting it returns true, and 12000 ms after it returns false.
     */
    @Override
    public boolean isNeedToTimeCallApi() {
        if (isConnected) {
            return System.currentTimeMillis() - connectSuccessTime < 10000;
        }
        return true;
    }

    @Override
    public void setMessageListener(MqttMessageListener listener) {
        // Read on every arriving message, so replacing it takes effect on the next message.
        this.messageListener = listener;
    }

    /** 统一规范化 MAC 并拼接成设备上报主题 */
    static String buildDeviceTopic(String productKey, String mac) {
        // The MAC goes through Utils.normalizeMac, so callers passing differently formatted MACs
        // build the same topic and the subscribed-set check catches duplicates.
        return "/" + productKey + "/" + Utils.normalizeMac(mac) + "/user/update";
    }

    /** 拼接设备控制主题 */
    static String buildDeviceControlTopic(String productKey, String thingName) {
        // A null thingName yields an empty segment, for example "/pk//user/get"; other names are
        // trimmed.
        return "/" + productKey + "/" + (thingName == null ? "" : thingName.trim()) + "/user/get";
    }
}

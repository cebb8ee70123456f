/*
 * Manages one shared AWS IoT MQTT client for the SDK. An init method builds the client and a
 * credentials provider, connect opens the session, and the status callback keeps the connected and
 * connecting flags current. Wanted topics live in desiredTopics and survive reconnects.
 * subscribedTopics holds only topics the broker acknowledged in the current session, so every
 * Connected status subscribes the whole desired set again. Incoming payloads are decoded as UTF-8
 * and passed to the message listener, and device commands are published to a per-device topic.
 */
package com.fentevel.sdk.core.mqtt.aws;

import android.content.Context;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttSubscriptionStatusCallback;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.fentevel.sdk.core.mqtt.IMqttManager;
import com.fentevel.sdk.core.utils.FentevelLogUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * AWS IoT MQTT 连接管理类
 * <p>
 * 通过 Cognito credentialsProvider 或 STS 会话凭证连接 AWS IoT MQTT。
 */
public final class AwsIotMqttManager implements IMqttManager {

    private static final String TAG = "AwsIotMqttManager";

    /**
     * Keep-alive interval in seconds, applied to the client by both init methods.
     */
    private static final int KEEP_ALIVE_SECONDS = 10;

    /**
     * Holder idiom: INSTANCE is built lazily on the first getInstance call, and class
     * initialization guarantees it is built only once even across threads.
     */
    private static class Holder {
        private static final AwsIotMqttManager INSTANCE = new AwsIotMqttManager();
    }

    public static AwsIotMqttManager getInstance() {
        return Holder.INSTANCE;
    }

    private Context context;
    private AWSIotMqttManager mqttManager;
    private AWSCredentialsProvider credentialsProvider;

    private String identityId;
    private String clientId;
    private String token;
    private String identityPoolId;
    private String endpoint;
    private String region;
    private String accessKeyId;
    private String secretAccessKey;
    private String sessionToken;
    /**
     * Volatile because the connection status callback writes these flags while callers read them
     * from other threads.
     */
    private volatile boolean connected;
    private volatile boolean connecting;
    /**
     * Wall-clock milliseconds of the most recent Connected status; stays zero until the first
     * successful connect.
     */
    private long connectSuccessTime;

    private MqttMessageListener messageListener;
    private MqttConnectListener connectListener;

    /**
     * Topics the caller asked for, kept in insertion order so they are subscribed again in
     * registration order. Only disconnect() clears this set; a credential change keeps it.
     */
    private final Set<String> desiredTopics = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Topics the broker acknowledged in the current session; emptied on each new connection and on
     * teardown.
     */
    private final Set<String> subscribedTopics = Collections.synchronizedSet(new LinkedHashSet<>());

    private AwsIotMqttManager() {
    }

    /**
     * 初始化 AWS IoT SDK
     *
     * @param context          Android Context
     * @param appId            identityId，在 AWS IoT 中作为 Client ID
     * @param endPoint         AWS IoT Endpoint
     * @param identityTokenId  Cognito OpenID token
     * @param identityPoolId   Cognito Identity Pool ID
     * @param awsRegion        AWS Region，例如 ap-southeast-1
     */
    public synchronized void initAws(Context context, String appId, String endPoint,
                                     String identityTokenId, String identityPoolId, String awsRegion) {
        // On the first call every stored field is null, so any non-null argument counts as a
        // change.
        boolean credentialsChanged = !same(identityId, appId)
                || !same(endpoint, endPoint)
                || !same(token, identityTokenId)
                || !same(this.identityPoolId, identityPoolId)
                || !same(region, awsRegion);

        // Tears down the old client but keeps desiredTopics, so the new client subscribes them
        // again once it connects.
        if (credentialsChanged && (connected || connecting || mqttManager != null)) {
            disconnectClient(false);
        }
        // Unchanged settings keep the existing client and its session.
        if (!credentialsChanged && mqttManager != null) {
            return;
        }

        // Only the application context is kept, so the singleton does not hold an Activity.
        this.context = context.getApplicationContext();
        this.identityId = appId;
        // The identity id also serves as the MQTT client id.
        this.clientId = appId;
        this.endpoint = normalizeEndpoint(endPoint);
        this.token = identityTokenId;
        this.identityPoolId = identityPoolId;
        this.region = awsRegion;
        // Clears values from an earlier STS-mode init so they are not kept alongside the Cognito
        // settings.
        this.accessKeyId = null;
        this.secretAccessKey = null;
        this.sessionToken = null;

        Regions regions = Regions.fromName(awsRegion);
        FentevelAuthenticationProvider developerProvider = new FentevelAuthenticationProvider(
                appId, identityTokenId, identityPoolId, awsRegion);
        // The caching provider obtains temporary AWS credentials through the developer provider
        // and caches them on the device.
        credentialsProvider = new CognitoCachingCredentialsProvider(this.context, developerProvider, regions);

        // A fresh client is built whenever there is none or the settings changed.
        mqttManager = AWSIotMqttManager.from(
                Region.getRegion(regions),
                AWSIotMqttManager.ClientId.fromString(clientId),
                AWSIotMqttManager.Endpoint.fromString(this.endpoint));
        mqttManager.setKeepAlive(KEEP_ALIVE_SECONDS);

        FentevelLogUtil.d(TAG, "AWS IoT initialized, identityId=" + appId
                + ", endpoint=" + this.endpoint + ", region=" + awsRegion);
    }

    /**
     * Initialize AWS IoT mode with STS session credentials.
     */
    public synchronized void initAwsWithSessionCredentials(Context context, String awsClientId,
                                                           String endPoint, String accessKeyId,
                                                           String secretAccessKey, String sessionToken,
                                                           String awsRegion) {
        boolean credentialsChanged = !same(clientId, awsClientId)
                || !same(endpoint, normalizeEndpoint(endPoint))
                || !same(this.accessKeyId, accessKeyId)
                || !same(this.secretAccessKey, secretAccessKey)
                || !same(this.sessionToken, sessionToken)
                || !same(region, awsRegion);

        if (credentialsChanged && (connected || connecting || mqttManager != null)) {
            disconnectClient(false);
        }
        if (!credentialsChanged && mqttManager != null) {
            return;
        }

        this.context = context.getApplicationContext();
        // Cognito fields are cleared so a later initAws call sees them as changed.
        this.identityId = null;
        this.token = null;
        this.identityPoolId = null;
        this.clientId = awsClientId;
        this.endpoint = normalizeEndpoint(endPoint);
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        this.region = awsRegion;

        Regions regions = Regions.fromName(awsRegion);
        AWSCredentials sessionCredentials = new BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken);
        // The provider always returns these same credentials, and refresh does nothing, so
        // renewing them means calling this method again.
        credentialsProvider = new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                return sessionCredentials;
            }

            @Override
            public void refresh() {
            }
        };

        mqttManager = AWSIotMqttManager.from(
                Region.getRegion(regions),
                AWSIotMqttManager.ClientId.fromString(this.clientId),
                AWSIotMqttManager.Endpoint.fromString(this.endpoint));
        mqttManager.setKeepAlive(KEEP_ALIVE_SECONDS);

        FentevelLogUtil.d(TAG, "AWS IoT initialized with STS session credentials, clientId=" + awsClientId
                + ", endpoint=" + this.endpoint + ", region=" + awsRegion);
    }

    @Override
    public void init(Context context, String clientId, String endpoint, String username, String password) {
        // Username and password setup is not offered; callers must use one of the AWS init
        // methods.
        throw new UnsupportedOperationException("Use initAws for AWS IoT");
    }

    @Override
    public synchronized void connect(MqttConnectListener listener) {
        // The listener is stored before the checks, so status callbacks from an attempt that is
        // already running reach the newest listener.
        this.connectListener = listener;
        if (connected) {
            if (listener != null) {
                listener.onConnectSuccess();
            }
            return;
        }
        // A second call during a running attempt only replaces the listener.
        if (connecting) {
            FentevelLogUtil.d(TAG, "AWS IoT connection already in progress");
            return;
        }
        if (mqttManager == null || credentialsProvider == null) {
            if (listener != null) {
                listener.onConnectFail("AWS IoT is not initialized");
            }
            return;
        }

        // Set before calling the client so a concurrent call sees an attempt in progress; the
        // callback then updates it from each status.
        connecting = true;
        try {
            mqttManager.connect(credentialsProvider, (status, throwable) -> {
                String statusText = String.valueOf(status);
                // connected is true only for Connected. A drop into Reconnecting therefore clears
                // connected and sets connecting.
                boolean nowConnected = status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected;
                connected = nowConnected;
                connecting = status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting
                        || status == AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Reconnecting;
                FentevelLogUtil.d(TAG, "AWS IoT connection status=" + statusText);
                if (connectListener != null) {
                    connectListener.onConnectStatusChange(statusText);
                }

                if (nowConnected) {
                    connecting = false;
                    connectSuccessTime = System.currentTimeMillis();
                    // Acknowledgements from the previous session are forgotten, and every desired
                    // topic is subscribed again on the new session.
                    subscribedTopics.clear();
                    subscribeDesiredTopics();
                    if (connectListener != null) {
                        connectListener.onConnectSuccess();
                    }
                } else if (throwable != null && !connecting) {
                    // A Reconnecting status carries its cause too, but the client is still trying.
                    connecting = false;
                    FentevelLogUtil.e(TAG, "AWS IoT connection failed: " + throwable.getMessage());
                    if (connectListener != null) {
                        connectListener.onConnectFail(throwable.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown synchronously by the client reset both flags and go to the
            // listener passed to this call.
            connected = false;
            connecting = false;
            FentevelLogUtil.e(TAG, "AWS IoT connect exception: " + e.getMessage());
            if (listener != null) {
                listener.onConnectFail(e.getMessage());
            }
        }
    }

    @Override
    public synchronized void disconnect() {
        disconnectClient(true);
    }

    /**
     * Shared teardown. disconnect() also forgets the desired topics, while a re-init keeps them
     * for the next connection.
     */
    private void disconnectClient(boolean clearDesiredTopics) {
        connected = false;
        connecting = false;
        if (mqttManager != null) {
            try {
                mqttManager.disconnect();
            } catch (Exception e) {
                FentevelLogUtil.e(TAG, "AWS IoT disconnect error: " + e.getMessage());
            }
        }
        // Cached Cognito credentials are cleared so the next init does not reuse them; the STS
        // provider has nothing cached.
        if (credentialsProvider instanceof CognitoCachingCredentialsProvider) {
            try {
                ((CognitoCachingCredentialsProvider) credentialsProvider).clear();
            } catch (Exception ignored) {
            }
        }
        // With the client nulled, connect reports "AWS IoT is not initialized" until an init
        // method runs again.
        mqttManager = null;
        credentialsProvider = null;
        subscribedTopics.clear();
        if (clearDesiredTopics) {
            desiredTopics.clear();
        }
    }

    @Override
    public void subscribeDeviceTopic(String productKey, String mac) {
        // Example: productKey "pk" and mac "aa:bb-cc" give the topic "pk/AABBCC/user/update".
        subscribeTopic(productKey + "/" + normalizeThingName(mac) + "/user/update");
    }

    @Override
    public void subscribeTopic(String topic) {
        // Null or blank topics are ignored and not recorded.
        if (isBlank(topic)) {
            return;
        }
        // The topic is recorded first, so a topic added while offline is subscribed on the next
        // Connected status.
        desiredTopics.add(topic);
        if (connected && !subscribedTopics.contains(topic)) {
            doSubscribe(topic);
        } else {
            FentevelLogUtil.d(TAG, "AWS Topic registered, topic=" + topic + ", connected=" + connected);
        }
    }

    private void subscribeDesiredTopics() {
        // Iterating a synchronized set requires holding its lock; copying under the lock lets the
        // subscribe calls run without it.
        final Set<String> snapshot;
        synchronized (desiredTopics) {
            snapshot = new LinkedHashSet<>(desiredTopics);
        }
        for (String topic : snapshot) {
            doSubscribe(topic);
        }
    }

    private void doSubscribe(String topic) {
        // Skips the call when there is no live client, or when the topic is already acknowledged
        // in this session.
        if (mqttManager == null || !connected || subscribedTopics.contains(topic)) {
            return;
        }

        try {
            // Incoming messages use QoS 0, meaning at-most-once delivery.
            mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                    new AWSIotMqttSubscriptionStatusCallback() {
                        @Override
                        public void onSuccess() {
                            // Marked only after the broker acknowledges it; a topic that fails
                            // stays in desiredTopics and is tried again on the next Connected
                            // status.
                            subscribedTopics.add(topic);
                            FentevelLogUtil.d(TAG, "AWS Topic subscribe success, topic=" + topic);
                        }

                        @Override
                        public void onFailure(Throwable exception) {
                            FentevelLogUtil.e(TAG, "AWS Topic subscribe failed, topic=" + topic
                                    + ", error=" + (exception != null ? exception.getMessage() : "unknown"));
                        }
                    },
                    (receivedTopic, data) -> {
                        // The listener field is read when each message arrives, so a later
                        // setMessageListener also applies to existing subscriptions.
                        String message = new String(data, StandardCharsets.UTF_8);
                        FentevelLogUtil.d(TAG, "AWS message arrived, topic=" + receivedTopic);
                        if (messageListener != null) {
                            messageListener.onMessageReceived(receivedTopic, message);
                        }
                    });
        } catch (Exception e) {
            FentevelLogUtil.e(TAG, "AWS Topic subscribe exception, topic=" + topic
                    + ", error=" + e.getMessage());
        }
    }

    @Override
    public void unsubscribeTopic(String topic) {
        // Removed from both sets even while offline, so the topic is not subscribed again after a
        // reconnect.
        desiredTopics.remove(topic);
        subscribedTopics.remove(topic);
        if (mqttManager != null && connected) {
            try {
                mqttManager.unsubscribeTopic(topic);
            } catch (Exception e) {
                FentevelLogUtil.e(TAG, "AWS Topic unsubscribe error: " + e.getMessage());
            }
        }
    }

    @Override
    public void publish(String topic, String payload) {
        publish(topic, payload, null);
    }

    @Override
    public void publish(String topic, String payload, MqttPublishListener listener) {
        // Nothing is queued while offline; the message is dropped and the listener is told.
        if (mqttManager == null || !connected) {
            if (listener != null) {
                listener.onFailure("AWS IoT not connected");
            }
            return;
        }

        try {
            // QoS 1 publish. onSuccess below means only that the client accepted the call without
            // throwing.
            mqttManager.publishString(payload, topic, AWSIotMqttQos.QOS1);
            FentevelLogUtil.d(TAG, "AWS publish accepted, topic=" + topic);
            if (listener != null) {
                listener.onSuccess();
            }
        } catch (Exception e) {
            FentevelLogUtil.e(TAG, "AWS publish error, topic=" + topic + ", error=" + e.getMessage());
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        }
    }

    @Override
    public void controlDevice(String productKey, String mac, String jsonParams) {
        controlDevice(productKey, mac, jsonParams, null);
    }

    @Override
    public void controlDevice(String productKey, String thingName, String jsonParams,
                              MqttPublishListener listener) {
        // Commands go to "/user/get", while device reports come in on "/user/update". For example,
        // "pk" with "aa:bb" gives "pk/AABB/user/get".
        String topic = productKey + "/" + normalizeThingName(thingName) + "/user/get";
        publish(topic, jsonParams, listener);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public boolean isNeedToTimeCallApi() {
        // True while disconnected or within 10 seconds of the last successful connect. Connected
        // at t=0, a call at 4000 ms returns true and a call at 12000 ms returns false.
        return !connected || (System.currentTimeMillis() - connectSuccessTime < 10_000L);
    }

    @Override
    public void setMessageListener(MqttMessageListener listener) {
        this.messageListener = listener;
    }

    private static String normalizeEndpoint(String endpoint) {
        String value = endpoint == null ? "" : endpoint.trim();
        value = value.replaceFirst("^[a-zA-Z]+://", "");
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        return value;
    }

    /**
     * Removes colons and hyphens and upper-cases the rest, so "aa:bb:cc" and "AA-BB-CC" both map
     * to "AABBCC"; null gives an empty string.
     */
    private static String normalizeThingName(String value) {
        return value == null ? "" : value.replace(":", "").replace("-", "").toUpperCase();
    }

    /**
     * Null-safe equality; two nulls count as equal.
     */
    private static boolean same(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}

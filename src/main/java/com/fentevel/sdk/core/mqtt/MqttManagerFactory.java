/*
 * Picks, switches and feeds one active MQTT client, Paho or AWS IoT, for the SDK, and turns
 * incoming device reports into data-point updates. Callers either init directly with credentials
 * or call ensureMqttConnected, which fetches credentials over HTTP and then runs the same init
 * path. Every init goes through switchActiveManager, so at most one stored manager is kept and a
 * replaced one is disconnected first. Credential requests share one in-flight flag and a
 * generation counter, and release bumps the counter so late HTTP replies are dropped. Every
 * manager gets the same handler, which parses report topics and payloads and calls the app's
 * FentevelListener.
 */
package com.fentevel.sdk.core.mqtt;

import android.content.Context;

import com.fentevel.sdk.core.mqtt.aws.AwsIotMqttManager;
import com.fentevel.sdk.core.mqtt.paho.PahoMqttManager;
import com.fentevel.sdk.core.restful.api.request.HttpManage;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.v5.FentevelSDK;
import com.fentevel.sdk.v5.manager.DeviceManager;
import com.fentevel.sdk.v5.model.BaseHttpResponse;
import com.fentevel.sdk.v5.model.GWDevice;
import com.fentevel.sdk.v5.model.Policy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MQTT 管理器工厂类
 * 
 * <p>根据配置动态选择并返回合适的 MQTT 管理器实例（AWS IoT 或 Paho MQTT）。</p>
 * 
 * <p>工厂类会根据 FentevelSDK 配置中的 mqttPlatform
 * 选择使用 AWS IoT 或 Paho MQTT 实现。如果配置未设置，默认使用 Paho MQTT。</p>
 * 
 * <p>主要功能：</p>
 * <ul>
 *     <li>根据配置创建对应的 MQTT 管理器实例</li>
 *     <li>提供统一的 MQTT 连接和消息处理接口</li>
 *     <li>自动处理设备数据点更新并通过监听器通知应用</li>
 * </ul>
 */
public class MqttManagerFactory {
    private static final String TAG = "MqttManagerFactory";
    /** MQTT 平台：Paho MQTT */
    public static final String PLATFORM_PAHO = "PAHO";
    /** MQTT 平台：AWS IoT */
    public static final String PLATFORM_AWS = "AWS";
    
    /** MQTT 管理器单例实例 */
    private static IMqttManager mqttManager;
    /**
     * Shared by both Paho and AWS ensure paths, so only one credential request of either kind runs
     * at a time; set by compareAndSet before the HTTP call and cleared when that call's callback
     * finishes.
     */
    private static final AtomicBoolean mqttCredentialsRequestInFlight = new AtomicBoolean(false);
    /**
     * Bumped only by release; each credential request captures it, and a callback whose captured
     * value no longer matches is treated as stale and makes no connection.
     */
    private static final AtomicInteger mqttLifecycleGeneration = new AtomicInteger(0);

    /**
     * 获取 MQTT 管理器实例
     * 
     * <p>根据配置返回对应的 MQTT 管理器实例（单例模式）。</p>
     * 
     * @param context Android 上下文
     * @return MQTT 管理器实例
     */
    public static IMqttManager getMqttManager(Context context) {
        String platform = getMqttPlatform();
        // Rebuilds the manager when none is stored or when the configured platform changed since
        // it was made, e.g. config moved from PAHO to AWS while a PahoMqttManager is stored.
        if (mqttManager == null || !matchesPlatform(mqttManager, platform)) {
            synchronized (MqttManagerFactory.class) {
                // Checked again under the class lock because another thread may have swapped the
                // manager between the first check and taking the lock.
                if (mqttManager == null || !matchesPlatform(mqttManager, platform)) {
                    // Only fetches the platform singleton and attaches the report handler; it does
                    // not init or connect.
                    IMqttManager next = createMqttManager(context, platform);
                    // Runs under the same class lock as this block, since switchActiveManager is
                    // static synchronized and the lock is reentrant.
                    switchActiveManager(next);
                }
            }
        }
        return mqttManager;
    }


    /**
     * Any platform string other than AWS, including null or unknown values, counts as Paho,
     * matching the fallback in createMqttManager.
     */
    private static boolean matchesPlatform(IMqttManager manager, String platform) {
        if (PLATFORM_AWS.equalsIgnoreCase(platform)) {
            return manager instanceof AwsIotMqttManager;
        }
        return manager instanceof PahoMqttManager;
    }


    /**
     * 初始化 MQTT 连接
     * 
     * <p>Paho 平台（及未知平台）会初始化并立即连接；AWS 平台需改用 {@link #initAwsMqtt}。</p>
     * 
     * @param context Android 上下文
     * @param platform MQTT 平台（AWS 或 PAHO）
     * @param mqttServer MQTT 服务器地址
     * @param userName MQTT 用户名
     * @param password MQTT 密码
     * @param clientId MQTT 客户端 ID
     */
    public static void initMqtt(Context context, String platform, String mqttServer, String userName, String password, String clientId) {
        FentevelLogUtil.d(TAG, "initMqtt, platform=" + platform);
        
        // Platform strings are compared ignoring case, so "paho" and "Paho" both take this branch.
        if (PLATFORM_PAHO.equalsIgnoreCase(platform)) {
            initPahoMqtt(context, clientId, mqttServer, userName, password);
        } else if (PLATFORM_AWS.equalsIgnoreCase(platform)) {
            // Nothing is initialised here: AWS needs the endpoint, region and identity or session
            // fields that only a Policy carries.
            FentevelLogUtil.e(TAG, "AWS initialization requires Policy fields; use initAwsMqtt");
        } else {
            FentevelLogUtil.e(TAG, "unsupported platform=" + platform + ", fallback to Paho");
            initPahoMqtt(context, clientId, mqttServer, userName, password);
        }
    }
    
    /**
     * 创建 MQTT 管理器实例
     * 
     * <p>根据配置创建对应的 MQTT 管理器实例，不进行初始化和连接。</p>
     * 
     * @param context Android 上下文
     * @param platform MQTT 平台（AWS 或 PAHO）
     * @return MQTT 管理器实例
     */
    private static IMqttManager createMqttManager(Context context, String platform) {
        FentevelLogUtil.d(TAG, "createMqttManager, platform=" + platform);
        
        // Each branch replaces the singleton's message listener, so messages from the previous
        // handler instance stop reaching it.
        if (PLATFORM_PAHO.equalsIgnoreCase(platform)) {
            PahoMqttManager manager = PahoMqttManager.getInstance();
            // 设置消息监听器
            manager.setMessageListener(createMessageHandler());
            return manager;
        } else if (PLATFORM_AWS.equalsIgnoreCase(platform)) {
            AwsIotMqttManager manager = AwsIotMqttManager.getInstance();
            // 设置消息监听器
            manager.setMessageListener(createMessageHandler());
            return manager;
        } else {
            // Unknown values such as "MQTT" or an empty string end up as Paho, with an error log
            // as the only sign.
            FentevelLogUtil.e(TAG, "unknown platform=" + platform + ", fallback to Paho");
            PahoMqttManager manager = PahoMqttManager.getInstance();
            manager.setMessageListener(createMessageHandler());
            return manager;
        }
    }
    
    /**
     * 初始化并连接 Paho MQTT
     * 
     * <p>初始化 Paho MQTT 连接并立即连接到服务器。</p>
     * 
     * @param context Android 上下文
     * @param clientId MQTT 客户端 ID
     * @param mqttServer MQTT 服务器地址
     * @param userName MQTT 用户名
     * @param password MQTT 密码
     */
    public static void initPahoMqtt(Context context, String clientId, String mqttServer, String userName, String password) {
        FentevelLogUtil.d(TAG, "initPahoMqtt, clientId=" + clientId + ", endpoint=" + mqttServer);
        
        setMqttPlatform(PLATFORM_PAHO);
        PahoMqttManager manager = PahoMqttManager.getInstance();
        // The active manager is switched before the connected check, so even when init is skipped
        // the stored manager becomes the Paho one and any other stored manager is disconnected.
        switchActiveManager(manager);

        // Re-entering while a connect is already running returns early, so repeated calls never
        // call init on a live client with new credentials.
        if (manager.isConnected() || manager.isConnecting()) {
            FentevelLogUtil.d(TAG, "initPahoMqtt skipped: already connected or connecting");
            return;
        }

        manager.init(context, clientId, mqttServer, userName, password);
        // The handler is set after init, so the listener is attached whatever init does to the
        // manager's state.
        manager.setMessageListener(createMessageHandler());
        // The callbacks only log; a failed connect is not retried here and is picked up later only
        // if ensureMqttConnected is called again.
        manager.connect(new IMqttManager.MqttConnectListener() {
            @Override
            public void onConnectStatusChange(String status) {
                FentevelLogUtil.d(TAG, "MQTT connection status: " + status);
            }

            @Override
            public void onConnectFail(String error) {
                FentevelLogUtil.e(TAG, "MQTT connection failed: " + error);
            }

            @Override
            public void onConnectSuccess() {
                FentevelLogUtil.d(TAG, "MQTT connected successfully");
            }
        });
    }

    /**
     * Starts an AWS IoT connection from a Policy, preferring temporary session keys when all three
     * are present and otherwise using the identity pool fields. Invalid input or an already live
     * connection returns without any change; exceptions from init or connect are caught and logged
     * only.
     */
    public static void initAwsMqtt(Context context, Policy policy) {
        if (context == null || !isValidAwsPolicy(policy)) {
            FentevelLogUtil.e(TAG, "initAwsMqtt failed: invalid AWS Policy");
            return;
        }
        AwsIotMqttManager manager = AwsIotMqttManager.getInstance();
        // Switching first disconnects a stored Paho manager even when the AWS connect below is
        // skipped or later fails.
        switchActiveManager(manager);
        if (manager.isConnected() || manager.isConnecting()) {
            FentevelLogUtil.d(TAG, "initAwsMqtt skipped: already connected or connecting");
            return;
        }
        try {
            // Same rule as isValidAwsPolicy: a policy with access key, secret and session token
            // all non-blank takes the session path and needs awsClientId; otherwise the identity
            // id, token and pool id are used.
            if (hasAwsSessionCredentials(policy)) {
                // The application context is passed, not the caller's, so the manager does not
                // hold an Activity.
                manager.initAwsWithSessionCredentials(context.getApplicationContext(),
                        policy.getAwsClientId(),
                        policy.getEndpoint(),
                        policy.getAccessKeyId(),
                        policy.getSecretAccessKey(),
                        policy.getSessionToken(),
                        policy.getRegion());
            } else {
                manager.initAws(context.getApplicationContext(),
                        policy.getIdentityId(),
                        policy.getEndpoint(),
                        policy.getToken(),
                        policy.getIdentityPoolId(),
                        policy.getRegion());
            }
            manager.setMessageListener(createMessageHandler());
            manager.connect(new IMqttManager.MqttConnectListener() {
                @Override
                public void onConnectStatusChange(String status) {
                    FentevelLogUtil.d(TAG, "AWS MQTT connection status: " + status);
                }

                @Override
                public void onConnectFail(String error) {
                    FentevelLogUtil.e(TAG, "AWS MQTT connection failed: " + error);
                }

                @Override
                public void onConnectSuccess() {
                    FentevelLogUtil.d(TAG, "AWS MQTT connected successfully");
                }
            });
        } catch (Exception e) {
            FentevelLogUtil.e(TAG, "initAwsMqtt exception: " + e.getMessage());
        }
    }

    /**
     * Keeps the rule that only the stored manager stays connected: replacing one instance with a
     * different one disconnects the old one, while passing the same instance again keeps its
     * connection.
     */
    private static synchronized void switchActiveManager(IMqttManager target) {
        if (mqttManager != null && mqttManager != target) {
            mqttManager.disconnect();
        }
        mqttManager = target;
    }
    
    /**
     * 确保 Paho MQTT 已连接
     * 
     * <p>如果 Paho MQTT 未连接，则尝试重新获取凭证并连接。</p>
     * 
     * @param context Android 上下文
     */
    public static void ensurePahoMqttConnected(Context context) {
        // Does nothing unless the configured platform is PAHO; with no config set, getMqttPlatform
        // returns PAHO, so this path runs by default.
        if (!PLATFORM_PAHO.equalsIgnoreCase(getMqttPlatform())) {
            return;
        }
        if (context == null) {
            FentevelLogUtil.e(TAG, "ensurePahoMqttConnected skipped: context is null");
            return;
        }
        PahoMqttManager manager = PahoMqttManager.getInstance();
        if (manager.isConnected() || manager.isConnecting()) {
            return;
        }
        // If another ensure call, Paho or AWS, already owns the flag, this one returns and relies
        // on that request to connect.
        if (!mqttCredentialsRequestInFlight.compareAndSet(false, true)) {
            FentevelLogUtil.d(TAG, "MQTT credential request already in progress");
            return;
        }
        // The generation is read after taking the flag, so a release that happens later makes this
        // request stale.
        final int requestGeneration = mqttLifecycleGeneration.get();
        FentevelLogUtil.d(TAG, "requesting MQTT credentials for cached session");
        HttpManage.getInstance().generateClient(new HttpManage.ResultCallback<BaseHttpResponse<Policy>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                // A stale error returns without touching the flag because release has already
                // cleared it and a newer request may own it now.
                if (requestGeneration != mqttLifecycleGeneration.get()) {
                    FentevelLogUtil.d(TAG, "ignore stale MQTT credential error after logout/release");
                    return;
                }
                mqttCredentialsRequestInFlight.set(false);
                FentevelLogUtil.e(TAG, "generateClient failed: " + (error == null ? "unknown" : error.getMsg()));
            }

            @Override
            public void onSuccess(int statusCode, BaseHttpResponse<Policy> data) {
                try {
                    if (requestGeneration != mqttLifecycleGeneration.get()) {
                        FentevelLogUtil.d(TAG, "ignore stale MQTT credentials after logout/release");
                        return;
                    }
                    // A missing body or any non-zero code is treated as no policy, e.g. code 401
                    // gives null and only an error is logged.
                    Policy policy = data == null || data.getCode() != 0 ? null : data.getInfo();
                    // Client id and domain must be non-blank, but username and password are passed
                    // on even if null or blank.
                    if (policy == null || isBlank(policy.getMqttClientId()) || isBlank(policy.getMqttDomain())) {
                        FentevelLogUtil.e(TAG, "generateClient returned invalid MQTT parameters");
                        return;
                    }
                    // Reuses the direct init path, which skips itself if a connection started
                    // meanwhile.
                    initPahoMqtt(context.getApplicationContext(),
                            policy.getMqttClientId(),
                            policy.getMqttDomain(),
                            policy.getMqttUsername(),
                            policy.getMqttPassword());
                } finally {
                    // The flag is cleared in finally so every non-stale outcome, including invalid
                    // data or an exception from init, lets a later call try again.
                    if (requestGeneration == mqttLifecycleGeneration.get()) {
                        mqttCredentialsRequestInFlight.set(false);
                    }
                }
            }
        });
    }

    /**
     * Picks the ensure path from the configured platform; anything other than AWS, including a
     * null config, goes to the Paho path.
     */
    public static void ensureMqttConnected(Context context) {
        String platform = getMqttPlatform();
        if (PLATFORM_AWS.equalsIgnoreCase(platform)) {
            ensureAwsMqttConnected(context);
            return;
        }
        ensurePahoMqttConnected(context);
    }

    /**
     * Mirrors the Paho path but calls addPolicy and connects through initAwsMqtt; it does not
     * check the configured platform itself and relies on ensureMqttConnected for that.
     */
    private static void ensureAwsMqttConnected(Context context) {
        if (context == null) {
            FentevelLogUtil.e(TAG, "ensureAwsMqttConnected skipped: context is null");
            return;
        }
        AwsIotMqttManager manager = AwsIotMqttManager.getInstance();
        if (manager.isConnected() || manager.isConnecting()) {
            return;
        }
        if (!mqttCredentialsRequestInFlight.compareAndSet(false, true)) {
            FentevelLogUtil.d(TAG, "AWS Policy request already in progress");
            return;
        }
        final int requestGeneration = mqttLifecycleGeneration.get();
        FentevelLogUtil.d(TAG, "requesting AWS IoT Policy for cached session");
        HttpManage.getInstance().addPolicy(new HttpManage.ResultCallback<BaseHttpResponse<Policy>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                // Unlike the Paho error callback, the stale check wraps the log too, so a stale
                // failure is dropped without any log.
                if (requestGeneration == mqttLifecycleGeneration.get()) {
                    mqttCredentialsRequestInFlight.set(false);
                    FentevelLogUtil.e(TAG, "AWS Policy request failed: " + (error == null ? "unknown" : error.getMsg()));
                }
            }

            @Override
            public void onSuccess(int statusCode, BaseHttpResponse<Policy> data) {
                try {
                    if (requestGeneration != mqttLifecycleGeneration.get()) {
                        FentevelLogUtil.d(TAG, "ignore stale AWS Policy after logout/release");
                        return;
                    }
                    Policy policy = data == null || data.getCode() != 0 ? null : data.getInfo();
                    // Validated here as well as in initAwsMqtt so an incomplete response logs a
                    // clear message before any manager switch happens.
                    if (!isValidAwsPolicy(policy)) {
                        FentevelLogUtil.e(TAG, "AWS Policy response is incomplete");
                        return;
                    }
                    initAwsMqtt(context, policy);
                } finally {
                    if (requestGeneration == mqttLifecycleGeneration.get()) {
                        mqttCredentialsRequestInFlight.set(false);
                    }
                }
            }
        });
    }

    /**
     * Endpoint and region are always needed; beyond them, either the session key set plus
     * awsClientId, or identity id, token and identity pool id. For example, an endpoint, region
     * and all three session keys but a blank awsClientId fails, even if the identity fields are
     * filled.
     */
    public static boolean isValidAwsPolicy(Policy policy) {
        if (policy == null || isBlank(policy.getEndpoint()) || isBlank(policy.getRegion())) {
            return false;
        }
        if (hasAwsSessionCredentials(policy)) {
            return !isBlank(policy.getAwsClientId());
        }
        // Only reached when at least one session field is blank, so a half-filled session set
        // falls back to needing the identity fields.
        return !isBlank(policy.getIdentityId())
                && !isBlank(policy.getToken())
                && !isBlank(policy.getIdentityPoolId());
    }

    private static boolean hasAwsSessionCredentials(Policy policy) {
        return policy != null
                && !isBlank(policy.getAccessKeyId())
                && !isBlank(policy.getSecretAccessKey())
                && !isBlank(policy.getSessionToken());
    }

    /**
     * Whitespace-only strings such as "  " count as blank because of trim.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
    
    /**
     * 创建 MQTT 消息处理器
     * 
     * <p>创建消息监听器，用于接收和处理 MQTT 消息。</p>
     * 
     * @return MQTT 消息监听器
     */
    private static IMqttManager.MqttMessageListener createMessageHandler() {
        // Each call builds a new listener, but all of them route to the same static handler.
        return new IMqttManager.MqttMessageListener() {
            @Override
            public void onMessageReceived(String topic, String payload) {
                handleMqttMessage(topic, payload);
            }
        };
    }
    
    /**
     * 处理 MQTT 消息
     * 
     * <p>解析 MQTT 消息并更新设备数据点，通过 FentevelListener 通知应用。</p>
     * 
     * @param topic MQTT 主题
     * @param payload MQTT 消息内容（JSON 格式）
     */
    private static void handleMqttMessage(String topic, String payload) {
        FentevelLogUtil.d(TAG, "handleMqttMessage, topic=" + topic + ", payload=" + payload);
        try {
            // A topic that is not a device report, such as one from subscribeTopic, yields null
            // and the message is dropped with a log.
            String mac = extractDeviceNameFromReportTopic(topic);
            if (mac == null) {
                FentevelLogUtil.e(TAG, "invalid topic format: " + topic);
                return;
            }

            DeviceManager deviceManager = DeviceManager.getInstance();
            GWDevice gwDevice = deviceManager.getDeviceByMac(mac);
            if (gwDevice == null) {
                FentevelLogUtil.e(TAG, "device not found, mac=" + mac);
                return;
            }

            Map<String, Object> changeDataPoints = new HashMap<>();
            Map<String, Object> dataPoints = gwDevice.getDataPoints();
            // Payload shape expected is {"data":{"dp":{"value":v},...}}; for
            // {"data":{"power":{"value":1}}} the device map gets power=1 and the listener receives
            // {power=1}.
            JSONObject message = new JSONObject(payload);
            // A missing or non-object "data" throws JSONException, so nothing is written and the
            // listener is not called.
            JSONObject messageDatas = message.getJSONObject("data");
            Iterator<String> iterator = messageDatas.keys();
            while (iterator.hasNext()) {
                String dp = iterator.next();
                // A data point whose entry is not an object throws and stops the loop, leaving
                // points already written in the device map but never reported to the listener.
                JSONObject dpObj = messageDatas.getJSONObject(dp);
                // opt returns null for a missing "value", so such a point is still stored and
                // reported, with a null value.
                Object value = dpObj.opt("value");
                dataPoints.put(dp, value);
                changeDataPoints.put(dp, value);
            }

            FentevelLogUtil.d(TAG, "processed device report, mac=" + mac + ", data=" + changeDataPoints);

            // The listener is optional; with no config or no FentevelListener the device's map is
            // still updated but nothing is notified.
            if (FentevelSDK.getInstance().getConfig() != null
                    && FentevelSDK.getInstance().getConfig().getFentevelListener() != null) {
                FentevelSDK.getInstance().getConfig().getFentevelListener()
                        .onDataPointUpdate(gwDevice, changeDataPoints);
            }
        } catch (JSONException e) {
            FentevelLogUtil.e(TAG, "parse message error, topic=" + topic + ", error=" + e.getMessage());
        } catch (Exception e) {
            FentevelLogUtil.e(TAG, "handle message error, topic=" + topic + ", error=" + e.getMessage());
        }
    }

    /**
     * Returns the second topic segment for report topics of exactly four segments ending in
     * user/update. For "/gw/AA11/user/update" the leading slash is removed, the parts are [gw,
     * AA11, user, update], and "AA11" is returned; "gw//user/update" gives an empty second part
     * and returns null.
     */
    static String extractDeviceNameFromReportTopic(String topic) {
        if (topic == null) {
            return null;
        }

        String normalized = topic.trim();
        // Strips every leading slash, so "//gw/AA11/user/update" is accepted too.
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }

        // 期望格式：{prefix}/{deviceName}/user/update
        String[] parts = normalized.split("/");
        // String.split drops trailing empty strings, so "gw/AA11/user/update/" still yields four
        // parts and passes this check.
        if (parts.length != 4
                || parts[0].isEmpty()
                || parts[1].isEmpty()
                || !"user".equals(parts[2])
                || !"update".equals(parts[3])) {
            return null;
        }

        return parts[1];
    }
    
    /**
     * 获取当前使用的 MQTT 平台
     * 
     * @return MQTT 平台标识（AWS 或 PAHO）
     */
    private static String getMqttPlatform() {
        // The config value is returned as is, so its case and any unknown value are handled by the
        // callers' case-insensitive checks and Paho fallbacks.
        if (FentevelSDK.getInstance().getConfig() != null
                && FentevelSDK.getInstance().getConfig().getMqttPlatform() != null) {
            return FentevelSDK.getInstance().getConfig().getMqttPlatform();
        }
        // 默认使用 Paho
        return PLATFORM_PAHO;
    }
    
    /**
     * 设置 MQTT 平台
     * 
     * <p>当前不会保存传入的平台，平台始终取自 FentevelSDK 配置。</p>
     * 
     * @param platform MQTT 平台标识（AWS 或 PAHO）
     */
    public static void setMqttPlatform(String platform) {
        // Only reads the config; the value passed in has no effect on what getMqttPlatform
        // returns.
        if (FentevelSDK.getInstance().getConfig() != null) {
            FentevelSDK.getInstance().getConfig();
        }
    }

    /**
     * Tears down all MQTT state: stale in-flight credential callbacks are disarmed, the stored
     * manager is forgotten, and both platform singletons are disconnected whether or not they were
     * stored.
     */
    public static synchronized void release() {
        // Incremented before clearing the flag, so any callback that runs after this line already
        // sees itself as stale and cannot reconnect.
        mqttLifecycleGeneration.incrementAndGet();
        mqttCredentialsRequestInFlight.set(false);
        if (mqttManager != null) {
            mqttManager.disconnect();
            mqttManager = null;
        }
        // Both singletons are disconnected directly because a manager may be connecting without
        // being the stored one.
        PahoMqttManager.getInstance().disconnect();
        AwsIotMqttManager.getInstance().disconnect();
        FentevelLogUtil.d(TAG, "MQTT released; automatic reconnect and subscriptions cleared");
    }
}

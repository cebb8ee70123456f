/*
 * Entry point of the SDK: a lazily created singleton that holds the active FentevelConfig. init
 * checks the context, sets up BLE, file logging and the user manager, and turns logging on when
 * debug or crash dumping is set. It stores the config last, which marks the SDK as initialised.
 * start must follow init and connects MQTT only when a cached login session exists. The other
 * static methods hand out manager singletons or fresh task builders, and startTask runs a built
 * task on the calling thread.
 */
package com.fentevel.sdk.v5;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.fentevel.sdk.core.ble.BleManager;
import com.fentevel.sdk.core.mqtt.IMqttManager;
import com.fentevel.sdk.core.mqtt.MqttManagerFactory;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.core.utils.LogFileOperationUtils;
import com.fentevel.sdk.v5.constant.FentevelConstants;
import com.fentevel.sdk.v5.listener.FentevelListener;
import com.fentevel.sdk.v5.listener.FentevelProvisioningProgressListener;
import com.fentevel.sdk.v5.manager.BleDeviceManager;
import com.fentevel.sdk.v5.manager.DeviceManager;
import com.fentevel.sdk.v5.manager.FentevelProvisioningProgressCenter;
import com.fentevel.sdk.v5.manager.UserManager;
import com.fentevel.sdk.v5.model.User;
import com.fentevel.sdk.v5.task.FentevelAddDeviceTask;
import com.fentevel.sdk.v5.task.FentevelConnectDeviceTask;
import com.fentevel.sdk.v5.task.FentevelGetDataPointListTask;
import com.fentevel.sdk.v5.task.FentevelGetDataPointTask;
import com.fentevel.sdk.v5.task.FentevelGetDeviceCerTask;
import com.fentevel.sdk.v5.task.FentevelScanDeviceTask;
import com.fentevel.sdk.v5.task.FentevelSetDataPointTask;
import com.fentevel.sdk.v5.task.FentevelStopScanDeviceTask;
import com.fentevel.sdk.v5.task.FentevelSyncDeviceListTask;
import com.fentevel.sdk.v5.task.FentevelUserAuthorizeTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FentevelSDK {

    // 配置对象
    private volatile FentevelConfig config;

    public FentevelConfig getConfig() {
        return config;
    }

    /**
     * Replaces the config without any of the setup init performs; passing null makes isInitialized
     * return false again.
     */
    public void setConfig(FentevelConfig config) {
        this.config = config;
    }

    // 私有构造函数
    private FentevelSDK() {}

    // 静态内部类持有单例实例
    private static class Holder {
        /**
         * Created on the first getInstance call; class initialisation makes this happen once
         * without explicit locking.
         */
        private static final FentevelSDK INSTANCE = new FentevelSDK();
    }

    // 外部调用的获取单例对象的方法
    public static FentevelSDK getInstance() {
        return Holder.INSTANCE;
    }

    public static boolean isInitialized() {
        // True only after init stored a config or setConfig supplied a non-null one.
        return getInstance().config != null;
    }

    public static FentevelConfig config() {
        return getInstance().config;
    }

    public static DeviceManager devices() {
        return DeviceManager.getInstance();
    }

    public static UserManager users() {
        return UserManager.getInstance();
    }

    public static BleDeviceManager bleDevices() {
        return BleDeviceManager.getInstance();
    }

    public static void addProvisioningProgressListener(FentevelProvisioningProgressListener listener) {
        FentevelProvisioningProgressCenter.getInstance().addListener(listener);
    }

    public static void removeProvisioningProgressListener(FentevelProvisioningProgressListener listener) {
        FentevelProvisioningProgressCenter.getInstance().removeListener(listener);
    }

    public static void queryProvisioningWifiList(String wifiMac,
            BleDeviceManager.ProvisioningWifiListCallback callback) {
        bleDevices().queryProvisioningWifiList(wifiMac, callback);
    }

    public static void releaseProvisioningWifiListSession(String wifiMac) {
        bleDevices().releaseProvisioningWifiListSession(wifiMac);
    }

    public static FentevelScanDeviceTask.Builder scanDevices() {
        return new FentevelScanDeviceTask.Builder();
    }

    public static FentevelStopScanDeviceTask.Builder stopScan() {
        return new FentevelStopScanDeviceTask.Builder();
    }

    public static FentevelConnectDeviceTask.Builder connectDevice() {
        return new FentevelConnectDeviceTask.Builder();
    }

    public static FentevelAddDeviceTask.Builder addDevice() {
        return new FentevelAddDeviceTask.Builder();
    }

    public static FentevelAddDeviceTask.Builder bindDevice() {
        // Returns the addDevice builder with setSkipConfigNetwork(true) already applied, so the
        // network configuration step is skipped.
        return new FentevelAddDeviceTask.Builder()
                .setSkipConfigNetwork(true);
    }

    public static FentevelGetDataPointTask.Builder getDataPoints() {
        return new FentevelGetDataPointTask.Builder();
    }

    public static FentevelGetDataPointListTask.Builder getDataPointList() {
        return new FentevelGetDataPointListTask.Builder();
    }

    public static FentevelSetDataPointTask.Builder setDataPoints() {
        return new FentevelSetDataPointTask.Builder();
    }

    public static FentevelSyncDeviceListTask.Builder syncDeviceList() {
        return new FentevelSyncDeviceListTask.Builder();
    }

    public static FentevelGetDeviceCerTask.Builder getDeviceCer() {
        return new FentevelGetDeviceCerTask.Builder();
    }

    public static FentevelUserAuthorizeTask.Builder authorizeUser() {
        return new FentevelUserAuthorizeTask.Builder();
    }

    /**
     * Presets email credentials and the merchant id; the caller still builds the task and starts
     * it.
     */
    public static FentevelUserAuthorizeTask.Builder authorizeByEmail(String email, String password, String merchantId) {
        return new FentevelUserAuthorizeTask.Builder()
                .setEmail(email, password)
                .setMerchantId(merchantId);
    }

    public static FentevelUserAuthorizeTask.Builder authorizeByPhone(String phone, String password, String merchantId) {
        return new FentevelUserAuthorizeTask.Builder()
                .setPhone(phone, password)
                .setMerchantId(merchantId);
    }

    public static IMqttManager mqtt() {
        // Requires init first: it reads the context from config with no check, unlike initPahoMqtt
        // below.
        return MqttManagerFactory.getMqttManager(getInstance().config.getContext());
    }

    public static void initPahoMqtt(String clientId, String endpoint, String username, String password) {

        // Returns early before init because the context comes from the stored config.
        if (!isInitialized()) {
            FentevelLogUtil.e("FentevelSDK", "SDK is not initialized.");
            return;
        }

        Context context = getInstance().config.getContext();

        MqttManagerFactory.initPahoMqtt(context, clientId, endpoint, username, password);
    }

    // 初始化方法：传入配置
    public static void init(Context context, FentevelConfig config) {
        if (config == null) {
            FentevelLogUtil.e("FentevelSDK", "Configuration cannot be null.");
            return;
        }

        if (context == null) {
            FentevelLogUtil.e("FentevelSDK", "Context cannot be null.");
            return;
        }

        // The application context is what reaches the managers, so an Activity passed in is never
        // kept. A context whose application context is not an Application is rejected with only a
        // log.
        Context appContext = context.getApplicationContext();

        if (!(appContext instanceof Application)) {
            FentevelLogUtil.e("FentevelSDK", "Context must be an Application context.");
            return;
        }

        Application application = (Application) appContext;

        // Managers are set up before the config is stored, so isInitialized stays false until they
        // are ready. Any failed check above returns with the SDK still uninitialised.
        BleManager.getInstance().init(application);
        LogFileOperationUtils.init(appContext);
        UserManager.getInstance().init(application);

        // Either flag turns on both console and file logging; with both false, calls to
        // LogFileOperationUtils.write return at once.
        FentevelLogUtil.setEnabled(config.debug||config.autoDumpCrash);
        LogFileOperationUtils.setEnabled(config.debug||config.autoDumpCrash);

        // A config built without setContext takes the context given here.
        if (config.context == null) {
            config.context = appContext;
        }

        // Storing the config is the last step and is what makes isInitialized return true.
        getInstance().config = config;

        FentevelLogUtil.d("FentevelSDK", "SDK version " + FentevelConstants.VERSION);
        FentevelLogUtil.d("FentevelSDK", "SDK initialized successfully with configuration.");
    }

    private static void initMqttOnStartup() {
        User cachedUser = UserManager.getInstance().getUser();
        // Skips when no user is cached, or when the cached token or merchant id is null or empty,
        // so start also works before any login.
        if (cachedUser == null
                || TextUtils.isEmpty(cachedUser.getToken())
                || TextUtils.isEmpty(UserManager.getInstance().getMerchantId())) {
            FentevelLogUtil.d("FentevelSDK", "MQTT startup skipped: no cached session");
            return;
        }
        MqttManagerFactory.ensureMqttConnected(getInstance().config.getContext());
    }

    public static void start() {
        if (!isInitialized()) {
            FentevelLogUtil.e("FentevelSDK", "SDK is not initialized. Please initialize before starting.");
            return;
        }
        FentevelLogUtil.d("FentevelSDK", "SDK started successfully.");
        // 有缓存的登录会话时连接 MQTT
        initMqttOnStartup();
    }

    /**
     * Runs executeTask synchronously on the caller's thread; any move to other threads is up to
     * the task itself. The raw Task type lets any result type through.
     */
    public static void startTask(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        task.executeTask();
    }

    // FentevelConfig 配置类，使用 Builder 进行配置
    public static class FentevelConfig {
        /**
         * Returned when the builder supplies no non-blank broadcast name.
         */
        private static final List<String> DEFAULT_BLE_BROADCAST_NAMES = Collections.unmodifiableList(Arrays.asList(
                "fentevel",
                "smart-iot"
        ));

        private Context context;
        private boolean debug;
        private boolean autoDumpCrash;
        private FentevelListener fentevelListener;
        private String apiServer;
        private int port;
        private String mqttPlatform;
        private List<String> bleBroadcastNames;

        public Context getContext() {
            return context;
        }

        public boolean isDebug() {
            return debug;
        }

        public boolean isAutoDumpCrash() {
            return autoDumpCrash;
        }

        public String getMqttPlatform() {
            return mqttPlatform;
        }

        public List<String> getBleBroadcastNames() {
            return bleBroadcastNames;
        }

        public FentevelListener getFentevelListener() {
            return fentevelListener;
        }

        public String getApiServer() {
            return apiServer;
        }

        public void setApiServer(String apiServer) {
            this.apiServer = apiServer;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        // 私有构造方法，接收 Builder 实例
        private FentevelConfig(Builder builder) {
            // The Builder already stores an application context; a null context is kept as null
            // rather than rejected.
            this.context = builder.context != null ? builder.context.getApplicationContext() : null;
            this.apiServer = builder.apiServer;
            this.port = builder.port;
            this.debug = builder.debug;
            this.autoDumpCrash = builder.autoDumpCrash;
            this.fentevelListener = builder.fentevelListener;
            this.mqttPlatform = builder.mqttPlatform;
            this.bleBroadcastNames = normalizeBleBroadcastNames(builder.bleBroadcastNames);
        }

        /**
         * Trims each name and drops null entries, blank entries and duplicates, keeping first-seen
         * order. For example { " fentevel ", null, "", "fentevel", "x" } gives [fentevel, x], and {
         * null, "  " } falls back to the defaults. The result is always unmodifiable.
         */
        private static List<String> normalizeBleBroadcastNames(String[] names) {
            Set<String> normalized = new LinkedHashSet<>();
            if (names != null) {
                for (String name : names) {
                    if (name == null) {
                        continue;
                    }
                    String value = name.trim();
                    if (!value.isEmpty()) {
                        normalized.add(value);
                    }
                }
            }
            if (normalized.isEmpty()) {
                return DEFAULT_BLE_BROADCAST_NAMES;
            }
            // Copied into a list so the order stays as inserted and callers cannot change it.
            return Collections.unmodifiableList(new ArrayList<>(normalized));
        }

        /**
         * Collects settings only; nothing is checked until build, and build does not require a
         * context.
         */
        public static class Builder {
            private Context context;
            private boolean debug;
            private boolean autoDumpCrash;
            private FentevelListener fentevelListener;
            private String apiServer;
            private int port;
            private String mqttPlatform;
            private String[] bleBroadcastNames;

            // 设置上下文
            public Builder setContext(Context context) {
                this.context = context != null ? context.getApplicationContext() : null;
                return this;
            }

            // 设置 API 服务器和端口
            public Builder setApiServer(String apiServer, int port) {
                this.apiServer = apiServer;
                this.port = port;
                return this;
            }

            // 设置 Listener
            public Builder setListener(FentevelListener fentevelListener) {
                this.fentevelListener = fentevelListener;
                return this;
            }

            // 设置调试模式
            public Builder setDebug(boolean debug) {
                this.debug = debug;
                return this;
            }

            public Builder setMqttPlatform(String mqttPlatform) {
                this.mqttPlatform = mqttPlatform;
                return this;
            }

            public Builder setBleBroadcastName(String bleBroadcastName) {
                // Replaces any earlier names. A null argument becomes a single null entry, which
                // normalisation drops, so the defaults apply.
                this.bleBroadcastNames = new String[] { bleBroadcastName };
                return this;
            }

            public Builder setBleBroadcastNames(String... bleBroadcastNames) {
                // Copies the varargs array so later changes to the caller's array do not reach the
                // built config.
                this.bleBroadcastNames = bleBroadcastNames != null
                        ? Arrays.copyOf(bleBroadcastNames, bleBroadcastNames.length) : null;
                return this;
            }

            public Builder setAutoDumpCrash(boolean autoDumpCrash) {
                this.autoDumpCrash = autoDumpCrash;
                return this;
            }

            // 构建 FentevelConfig 实例
            public FentevelConfig build() {
                // Each call makes a new config from the builder's current state, so the builder
                // can be reused.
                return new FentevelConfig(this);
            }
        }
    }
}

/*
 * Manages BLE links to devices through the BleManager singleton along two paths. The provisioning
 * path finds a device by the Wi-Fi MAC in its advertisement, negotiates MTU, subscribes to the
 * config notify characteristic and completes an MTU ACK handshake before reporting ready. The data
 * path connects, opens the data notify characteristic and exchanges XOR-encrypted JSON split into
 * framed packets. Both paths share the singleton's mutable state: the current device, a
 * connected-device map keyed by normalized MAC, the negotiated mtu and dataLength, and the nowBle
 * key read from the advertisement. Provisioning runs the V5.1 codec when awsProvisioning is
 * requested and the device advertises the V5.1 protocol type, and the legacy XOR framing
 * otherwise. Timeouts and posted callbacks run on a main-thread Handler, and the once-only flags
 * configReadyDelivered and v51ReadyDelivered guard against reporting ready or failure twice.
 */
package com.fentevel.sdk.v5.manager;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fentevel.sdk.core.ble.BleManager;
import com.fentevel.sdk.core.ble.callback.BleGattCallback;
import com.fentevel.sdk.core.ble.callback.BleMtuChangedCallback;
import com.fentevel.sdk.core.ble.callback.BleNotifyCallback;
import com.fentevel.sdk.core.ble.callback.BleScanCallback;
import com.fentevel.sdk.core.ble.callback.BleWriteCallback;
import com.fentevel.sdk.core.ble.data.BleDevice;
import com.fentevel.sdk.core.ble.exception.BleException;
import com.fentevel.sdk.core.ble.provisioning.ProvisioningMtuPolicy;
import com.fentevel.sdk.core.ble.provisioning.ProvisioningV51Codec;
import com.fentevel.sdk.core.ble.provisioning.ProvisioningV51Payload;
import com.fentevel.sdk.core.ble.scan.BleScanRuleConfig;
import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.core.utils.Utils;
import com.fentevel.sdk.core.utils.buffer.ReadBuffer;
import com.fentevel.sdk.core.utils.buffer.WriteBuffer;
import com.fentevel.sdk.v5.FentevelSDK;
import com.fentevel.sdk.v5.constant.FentevelConstants;
import com.fentevel.sdk.v5.listener.BleConnectListener;
import com.fentevel.sdk.v5.model.ADStructBean;
import com.fentevel.sdk.v5.model.GWDevice;
import com.fentevel.sdk.v5.model.ParsedAd;
import com.fentevel.sdk.v5.model.ProvisioningWifiNetwork;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BLE设备管理器
 * <p>
 * 用于管理蓝牙设备的扫描、连接、读写和断开连接
 * <p>
 * 包含两条通道：
 * <ul>
 *   <li>{@code connectForConfig} —— 配网通道</li>
 *   <li>{@code connectDeviceViaBLE} —— 已有设备数据读写通道，sendDataToBleDevice 走此通道</li>
 * </ul>
 */
public class BleDeviceManager {

    /**
     * Log tag passed to every FentevelLogUtil call in this class.
     */
    private static final String TASK_NAME = "BleDeviceManager";
    /**
     * The data-channel UUIDs are public and not final, so sendSubData, openDirectNotify and
     * openEe02ThenFf02 use whatever values these fields hold at the moment of the call.
     */
    public static UUID SERVICE_UUID = FentevelConstants.Ble.DATA_SERVICE_UUID;
    public static UUID WRITE_CHARACTERISTIC_UUID = FentevelConstants.Ble.DATA_WRITE_CHARACTERISTIC_UUID;
    public static UUID NOTIFY_CHARACTERISTIC_UUID = FentevelConstants.Ble.DATA_NOTIFY_CHARACTERISTIC_UUID;

    // ===== 配网通道专用 UUID =====
    public static final UUID CONFIG_SERVICE_UUID      = FentevelConstants.Ble.CONFIG_SERVICE_UUID;
    /**
     * V5.1 and legacy provisioning both write to and subscribe on these same config
     * characteristics. Only the packet framing differs: ProvisioningV51Codec packets on one path,
     * random-plus-index headers over XOR hex on the other.
     */
    public static final UUID CONFIG_WRITE_UUID        = FentevelConstants.Ble.CONFIG_WRITE_CHARACTERISTIC_UUID;
    public static final UUID CONFIG_NOTIFY_UUID       = FentevelConstants.Ble.CONFIG_NOTIFY_CHARACTERISTIC_UUID;

    // ===== 数据通道发送状态 =====
    byte[] bleData;
    /**
     * Remaining chunks of bleData. sendSubData removes the head after each successful write and
     * recurses, so the list also serves as the send cursor. An empty list means every chunk has
     * been written.
     */
    List<byte[]> bleDataList;
    /**
     * Set when the final chunk is exactly dataLength bytes long, so a header-only end packet must
     * follow. This mirrors parseBLEData, where a packet shorter than the ATT payload limit closes
     * a message.
     */
    boolean isSendEmpty = false;
    boolean bleWriteFail = false;
    /**
     * 1-based index written as the second header byte of each packet. sendNum is the chunk count,
     * and the trailing end packet uses sendNum + 1.
     */
    int sendIndex = 0;
    int sendNum = 0;
    /**
     * First header byte, drawn once per message and repeated in every packet of that message,
     * including the end packet.
     */
    int dataRandom = 0;

    /**
     * Hex text accumulated from incoming data-channel packets. It is decrypted and cleared once a
     * short packet ends the message.
     */
    String allBleDataStringResult = "";
    String formatMac;

    // ===== 配网通道私有字段（与数据通道字段分开）=====
    private byte[]       configBleData;
    /**
     * Config-channel copies of the data-path send fields. Keeping them separate means a
     * provisioning write does not disturb the chunk list or counters of a data write in progress,
     * and the reverse.
     */
    private List<byte[]> configBleDataList;
    private boolean configIsSendEmpty       = false;
    private int configSendIndex             = 0;
    private int configSendNum               = 0;
    private int configDataRandom            = 0;
    /**
     * Hex accumulator for config-channel notifications on the legacy path. handleConfigData clears
     * it before decrypting a complete message.
     */
    private String allConfigDataStringResult = "";
    /**
     * Receives each decoded config message that is not an MTU ACK request. The Wi-Fi list query
     * sets it, and finishWifiListQuery and resetConfigStateLocked clear it.
     */
    private ConfigDataCallback configDataCallback;
    /** MTU ACK 写入完成后触发的回调 */
    private ConfigAckDoneCallback configAckDoneCallback;
    /**
     * MTU ACK 写入完成回调。
     */
    public interface ConfigAckDoneCallback {
        void onAckDone();
    }

    /**
     * The plaintext is the XOR-decrypted text on the legacy path, or the reassembled payload
     * decoded as UTF-8 on the V5.1 path.
     */
    public interface ConfigDataCallback {
        void onDataReceived(String plainText);
    }

    /**
     * 配网通道连接就绪或失败回调，用于 connectForConfig。
     */
    public interface ConfigConnectCallback {
        /**
         * nowBle is the XOR key taken from the advertisement when the connection was made. It is
         * passed on both paths, although only the legacy framing uses it.
         */
        void onReady(String nowBle);

        void onFailed(String errorMsg);

        /**
         * Lets implementations that override only the String variant still receive error-code
         * failures. A null error is passed on as a null message.
         */
        default void onFailed(FentevelErrorCode error) {
            onFailed(error != null ? error.getErrorMsg() : null);
        }
    }

    /**
     * 写入结果回调：全部包写完或写入失败后触发
     */
    public interface WriteResultCallback {
        void onComplete();
        void onFailed(FentevelErrorCode error);
    }

    public interface ProvisioningWifiListCallback {
        void onSuccess(List<ProvisioningWifiNetwork> networks);
        void onFailed(FentevelErrorCode error);
    }

    /**
     * Called with the BleException description of the first V5.1 packet that fails to write.
     * writeV51Packets sends nothing after that packet.
     */
    private interface V51WriteFailure {
        void onFailure(String message);
    }

    /**
     * Armed only when sendDataToBleDevice receives a non-null callback. On expiry the pending
     * callback fails with DATA_POINT_ACK_TIMEOUT.
     */
    private static final long DATA_WRITE_TIMEOUT_MS = 15_000L;
    /** 0=未开始，1=ACK 发送中，2=ACK 已完成 */
    private int mtuAckState = 0;
    /**
     * Bound to the main looper. Every timeout runnable and every posted ready or result callback
     * runs on the main thread.
     */
    private final Handler mainHandler;
    /**
     * Keeps partial V5.1 packets across notifications until a full message is assembled. Only
     * resetConfigStateLocked resets it.
     */
    private final ProvisioningV51Codec.Reassembler v51Reassembler =
            new ProvisioningV51Codec.Reassembler();
    /**
     * Set on every connectForConfig call. V5.1 framing is chosen only when this is true and the
     * device advertises ProvisioningV51Codec.PROTOCOL_TYPE.
     */
    private boolean awsProvisioningEnabled = false;
    private boolean useV51Provisioning = false;
    /**
     * Once-only guard for the V5.1 outcome. finishV51ConfigReady and failV51Config both return
     * early once it is set, so the first of ready, failure or timeout wins.
     */
    private boolean v51ReadyDelivered = false;
    /**
     * Byte taken from index 17 of the advertised ff data. It is passed to every V5.1 encode and
     * reassemble call, and it is 0 after a reset.
     */
    private int v51Bmac = 0;
    /**
     * Per-message counter consumed by sendProvisioningData on the V5.1 path and masked to the
     * range 0..255.
     */
    private int v51Sid = 0;
    /**
     * Holds the callback of the latest connectForConfig call on both the V5.1 and legacy paths.
     * Timeouts, disconnects and ACK failures report through it.
     */
    private ConfigConnectCallback v51ConnectCallback;
    private Runnable v51MtuTimeoutRunnable;
    private Runnable legacyMtuTimeoutRunnable;
    private Runnable configSetupTimeoutRunnable;
    /**
     * Once-only guard shared by deliverConfigReady, the legacy MTU timeout, the setup timeout and
     * failLegacyMtuAck. hasReadyConfigSession also requires it before treating a session as
     * reusable.
     */
    private boolean configReadyDelivered = false;
    private WriteResultCallback configWriteCallback;
    /**
     * At most one data write is tracked at a time. A non-null value makes sendDataToBleDevice
     * reject a new send with OPERATION_CONFLICT.
     */
    private WriteResultCallback dataWriteCallback;
    private Runnable dataWriteTimeoutRunnable;
    /**
     * The V5.1 ACK wait starts when config notify succeeds. The legacy ACK wait starts when ACK
     * waiting begins. The setup timeout spans a whole connectForConfig run from scan to ready.
     */
    private static final long V51_MTU_ACK_TIMEOUT_MS = 500L;
    private static final long LEGACY_MTU_ACK_TIMEOUT_MS = 3_000L;
    private static final long CONFIG_SETUP_TIMEOUT_MS = 35_000L;

    /**
     * Command id matched against incoming V5.1 replies to pick out the Wi-Fi list answer among
     * other messages.
     */
    private static final int WIFI_LIST_CID = 30_016;
    private static final long WIFI_LIST_TIMEOUT_MS = 25_000L;
    private ProvisioningWifiListCallback wifiListQueryCallback;
    private String wifiListQueryMac;
    private boolean wifiListQueryActive = false;
    /**
     * Incremented for each query. Callbacks capture their own id and do nothing once the id no
     * longer matches or the query has finished, so late replies from an earlier query are dropped.
     */
    private long wifiListQueryId = 0L;
    private Runnable wifiListQueryTimeoutRunnable;

    /**
     * Initialization-on-demand holder. The JVM creates INSTANCE on the first getInstance call and
     * guarantees that initialization happens once.
     */
    private static class Holder {
        private static final BleDeviceManager INSTANCE = new BleDeviceManager();
    }

    public static BleDeviceManager getInstance() {
        return Holder.INSTANCE;
    }

    // ===== 共享字段 =====
    private BleDevice curBleDevice;
    /**
     * Keyed by Wi-Fi MAC in lower case with colons removed. Entries whose device BleManager no
     * longer reports as connected are removed on lookup.
     */
    private final Map<String, BleDevice> connectedDevices = new HashMap<>();
    /**
     * XOR key for every encrypt and decrypt on both channels. It is set from the advertisement on
     * connect and emptied by resetConfigStateLocked.
     */
    private String nowBle = "";
    private int mtu = FentevelConstants.Ble.DEFAULT_MTU;     // 默认 512，连接后按协商结果更新
    /**
     * applyNegotiatedMtu keeps this in step with mtu. The data and config senders cut their
     * payload into chunks of this size.
     */
    private int dataLength = FentevelConstants.Ble.DEFAULT_DATA_LENGTH; // 旧协议每包数据长度

    private BleDeviceManager() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public BleDevice getCurBleDevice() {
        return curBleDevice;
    }

    /**
     * Removes colons but keeps the original case, unlike the lower-case keys used in
     * connectedDevices.
     */
    public String getCurBleDeviceWifi() {
        if (curBleDevice == null) return null;
        return curBleDevice.getWifiMac().replaceAll(":", "");
    }

    /**
     * 判断指定设备是否已连接
     */
    public boolean isDeviceConnected(String wifiMac) {
        // For example, "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff". A mapped device that BleManager
        // reports as disconnected is removed from the map before returning false.
        String key = wifiMac.toLowerCase(Locale.ROOT).replaceAll(":", "");
        BleDevice device = connectedDevices.get(key);
        if (device == null) return false;

        boolean isConnected = BleManager.getInstance().isConnected(device);
        if (!isConnected) {
            connectedDevices.remove(key);
        }
        return isConnected;
    }

    /**
     * 获取已连接的设备
     */
    public BleDevice getConnectedDevice(String wifiMac) {
        String key = wifiMac.toLowerCase(Locale.ROOT).replaceAll(":", "");
        BleDevice device = connectedDevices.get(key);
        // Same normalization and pruning as isDeviceConnected, so a stale entry yields null
        // instead of a dead device.
        if (device != null && !BleManager.getInstance().isConnected(device)) {
            connectedDevices.remove(key);
            return null;
        }
        return device;
    }

    /**
     * 配网专用连接：在配网 Notify 订阅成功（及 MTU ACK 完成）后回调。
     *
     * @param wifiMac  设备 WiFi MAC
     * @param callback 连接就绪或失败回调
     */
    public void connectForConfig(String wifiMac, ConfigConnectCallback callback) {
        connectForConfig(wifiMac, false, callback);
    }

    /**
     * The callback is stored before any branch, so timeouts, disconnects and the V5.1 handlers
     * report to this request on the reuse path as well as on the scan path.
     */
    public void connectForConfig(String wifiMac, boolean awsProvisioning, ConfigConnectCallback callback) {
        String key = wifiMac.toLowerCase(Locale.ROOT).replaceAll(":", "");
        this.awsProvisioningEnabled = awsProvisioning;
        this.v51ConnectCallback = callback;

        // 如果已连接，复用现有连接重新初始化通道
        BleDevice existing = connectedDevices.get(key);
        // Reuse path for a device that is still connected. It neither scans nor arms the setup
        // timeout.
        if (existing != null && BleManager.getInstance().isConnected(existing)) {
            boolean wasV51Provisioning = useV51Provisioning;
            // V5.1 is chosen from the protocol type cached on the device object when it was
            // scanned, combined with the awsProvisioning flag of this call.
            boolean requestedV51 = awsProvisioningEnabled && existing.getProtocolType() == ProvisioningV51Codec.PROTOCOL_TYPE;
            // A finished V5.1 session, with ACK done and the same device object current, is handed
            // back at once. Data and ACK callbacks left by the previous user are cleared, and
            // onReady is posted to the main thread.
            boolean canReuseReadyV51 = requestedV51 && useV51Provisioning
                    && configReadyDelivered && mtuAckState == 2 && curBleDevice == existing;
            if (canReuseReadyV51) {
                FentevelLogUtil.d(TASK_NAME, "" + wifiMac);
                curBleDevice = existing;
                useV51Provisioning = true;
                v51ReadyDelivered = true;
                configReadyDelivered = true;
                configAckDoneCallback = null;
                configDataCallback = null;
                if (callback != null) {
                    mainHandler.post(() -> callback.onReady(nowBle));
                }
                return;
            }

            // Otherwise the config channel is subscribed again from scratch. Clearing the delivery
            // flags lets the new attempt report its own outcome.
            FentevelLogUtil.d(TASK_NAME, "[Config] 设备已连接，重新初始化配网通道，wifiMac=" + wifiMac);
            v51ReadyDelivered = false;
            configReadyDelivered = false;
            curBleDevice = existing;
            useV51Provisioning = requestedV51;
            configAckDoneCallback = null;
            ParsedAd existingAd = Utils.parseData(existing.getScanRecord());
            // The length check keeps index 17 in range. If the stored scan record is missing or
            // too short, v51Bmac keeps its previous value.
            if (existingAd != null && existingAd.getFf() != null && existingAd.getFf().length > 17) {
                v51Bmac = existingAd.getFf()[17] & 0xFF;
            }
            if (useV51Provisioning) {
                // Resetting to 0 lets handleV51ConfigData answer the MTU ACK request that arrives
                // after the new subscription.
                mtuAckState = 0;
                openV51ConfigNotify(existing);
            } else {
                // Re-applies the current mtu so dataLength and the BleManager split size match the
                // legacy framing.
                applyNegotiatedMtu(mtu, "复用连接切换到旧配网通道");
                // Coming from a V5.1 session, the legacy ACK has not been exchanged, so readiness
                // waits for it. Otherwise the earlier legacy session already finished its ACK and
                // the channel is reported ready as soon as notify succeeds.
                if (wasV51Provisioning) {
                    // 之前走的是 V5.1 通道，切回旧配网时重新等待 MTU ACK
                    mtuAckState = 0;
                    openConfigNotify(existing, callback, true);
                } else {
                    // 旧配网通道已就绪，直接视为 ACK 完成
                    mtuAckState = 2;
                    openConfigNotify(existing, callback);
                }
            }
            return;
        }

        // A mapped device that is no longer connected is dropped before a fresh scan.
        if (existing != null) {
            connectedDevices.remove(key);
        }
        // Flags are cleared and the 35 s setup timeout is armed before scanning. The timeout
        // covers the 20 s scan, the connection, MTU negotiation and the ACK.
        v51ReadyDelivered = false;
        configReadyDelivered = false;
        mtuAckState = 0;
        configAckDoneCallback = null;
        cancelLegacyMtuTimeout();
        scheduleConfigSetupTimeout();

        FentevelLogUtil.d(TASK_NAME, "" + wifiMac);

        // 使用 FentevelSDK 配置的蓝牙广播名称（如果有），否则使用默认值
        String[] bleBroadcastNames = getConfiguredBleBroadcastNames();
        // Filters by the configured broadcast names and does not auto-connect. After 20 000 ms
        // without a cancel the scan ends in onScanFinished.
        BleScanRuleConfig config = new BleScanRuleConfig.Builder()
                .setDeviceName(true, bleBroadcastNames)
                .setAutoConnect(false)
                .setScanTimeOut(20000)
                .build();
        initScanRule(config);

        // 用数组保存标志，供匿名回调内修改
        final boolean[] deviceFound = {false};
        final boolean[] scanFailureDelivered = {false};

        scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                FentevelLogUtil.d(TASK_NAME, "" + (success ? "" : ""));
                // On a start failure the setup timeout is cancelled, so the caller gets this
                // failure and not a second one 35 s later.
                if (!success && callback != null) {
                    scanFailureDelivered[0] = true;
                    cancelScan();
                    cancelConfigSetupTimeout();
                    callback.onFailed(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.SCAN_DEVICE_START_ERROR));
                }
            }

            @Override
            public void onScanning(BleDevice result) {}

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
                // Devices whose name contains none of the configured broadcast names are skipped
                // before their advertisement is parsed.
                if (!isFentevelBleDevice(bleDevice)) return;

                ParsedAd ad = Utils.parseData(bleDevice.getScanRecord());
                // At least 0x13 (19) bytes are required so that the 6-byte slice at offset 13 ends
                // within bounds (13 + 6 = 19).
                if (ad == null || ad.getFf() == null || ad.getFf().length < 0x13) return;

                byte[] ff = ad.getFf();

                // Byte 2 of the ff data, masked to 0..255, is cached as the protocol type that
                // later selects V5.1 or legacy framing.
                int protocolType = ff[2] & 0xFF;

                // Bytes 13 to 18, hex-encoded and formatted by Utils.formatMac, give the
                // advertised Wi-Fi MAC. Non-matching devices also get it set before the
                // comparison.
                String scannedWifiMac = Utils.formatMac(Utils.getHexBinString(Utils.subByte(ff, 13, 6)));
                if (TextUtils.isEmpty(scannedWifiMac)) return;
                bleDevice.setWifiMac(scannedWifiMac);
                bleDevice.setProtocolType(protocolType);

                // Both sides are normalized to lower case without colons. The first match stops
                // the scan, so later advertisements of the same device start no second connection.
                if (key.equals(scannedWifiMac.toLowerCase(Locale.ROOT).replaceAll(":", ""))) {
                    deviceFound[0] = true;
                    cancelScan();
                    useV51Provisioning = awsProvisioningEnabled && protocolType == ProvisioningV51Codec.PROTOCOL_TYPE;
                    // The earlier length check guarantees at least 19 bytes here, so index 17 is
                    // always present.
                    v51Bmac = ff.length > 17 ? (ff[17] & 0xFF) : 0;
                    FentevelLogUtil.d(TASK_NAME, "[Config] 发现设备，开始连接，bleMac=" + bleDevice.getMac()
                            + ",wifiMac=" + scannedWifiMac + ",protocolType=0x"
                            + String.format("", protocolType)
                            + ",awsProvisioning=" + awsProvisioningEnabled
                            + ",useV51=" + useV51Provisioning);
                    connect(bleDevice, new BleGattCallback() {
                        @Override
                        public void onStartConnect() {
                            FentevelLogUtil.d(TASK_NAME, "[Config] 开始连接,wifiMac=" + wifiMac);
                        }

                        @Override
                        public void onConnectFail(BleDevice device, BleException exception) {
                            // Cancelling the setup timeout keeps it from sending a second failure
                            // after this one.
                            FentevelLogUtil.e(TASK_NAME, "[Config] 连接失败,wifiMac=" + wifiMac + "" + exception.getDescription());
                            cancelConfigSetupTimeout();
                            if (callback != null) callback.onFailed(FentevelErrorCode.createError(
                                    FentevelErrorCode.ErrorCode.DEVICE_ADD_CONNECT_FAILED,
                                    "" + exception.getDescription()));
                        }

                        @Override
                        public void onConnectSuccess(BleDevice connectedDevice, BluetoothGatt gatt, int status) {
                            FentevelLogUtil.d(TASK_NAME, "[Config] 连接成功,wifiMac=" + wifiMac);
                            // Data from the scan is copied onto the connected object, because
                            // extractNowBle, the reuse path and isCurrentConfigDeviceV51 read it
                            // from curBleDevice and the map.
                            if (bleDevice.getScanRecord() != null) {
                                connectedDevice.setScanRecord(bleDevice.getScanRecord());
                            }
                            connectedDevice.setWifiMac(bleDevice.getWifiMac());
                            connectedDevice.setProtocolType(bleDevice.getProtocolType());
                            // The device is mapped as soon as the GATT link is up, before notify
                            // or ACK. hasReadyConfigSession therefore also checks the delivery
                            // flags and the ACK state.
                            connectedDevices.put(key, connectedDevice);
                            curBleDevice = connectedDevice;
                            nowBle = extractNowBle(connectedDevice);

                            // useV51Provisioning was fixed when the device was found, so the
                            // framing chosen at scan time decides how MTU and notify are set up.
                            if (useV51Provisioning) {
                                setV51MtuAndNotify(connectedDevice);
                            } else {
                                setConfigMtuAndNotify(connectedDevice, callback);
                            }
                        }

                        @Override
                        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                            FentevelLogUtil.d(TASK_NAME, "[Config] 设备断开,wifiMac=" + wifiMac);
                            // Disconnects from an earlier connection are ignored. The reported
                            // device must be both curBleDevice and the mapped entry, compared by
                            // identity.
                            BleDevice activeDevice = curBleDevice;
                            BleDevice mappedDevice = connectedDevices.get(key);
                            if (device != activeDevice || device != mappedDevice) {
                                FentevelLogUtil.d(TASK_NAME, "[Config] 忽略非当前配网连接的迟到断开回调,wifiMac=" + wifiMac);
                                return;
                            }
                            // The callback is captured before state is cleared. A pending data
                            // write fails with DISCONNECT_ERROR carrying the native status, and
                            // then the provisioning caller is told the link dropped.
                            ConfigConnectCallback activeCallback = v51ConnectCallback;
                            connectedDevices.remove(key);
                            curBleDevice = null;
                            configReadyDelivered = false;
                            mtuAckState = 0;
                            configAckDoneCallback = null;
                            cancelLegacyMtuTimeout();
                            cancelConfigSetupTimeout();
                            failDataWrite(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DISCONNECT_ERROR)
                                    .withNativeCode(status));
                            if (activeCallback != null) {
                                activeCallback.onFailed(FentevelErrorCode.createError(
                                        FentevelErrorCode.ErrorCode.DEVICE_ADD_CONNECT_FAILED,
                                        "配网蓝牙连接已断开").withNativeCode(status));
                            }
                        }
                    });
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Reports not-found only when no match was seen and no start failure was reported,
                // so each scan yields at most one of these outcomes.
                if (!deviceFound[0] && !scanFailureDelivered[0] && callback != null) {
                    FentevelLogUtil.d(TASK_NAME, "[Config] 扫描超时，未发现配网设备,wifiMac=" + wifiMac);
                    cancelConfigSetupTimeout();
                    callback.onFailed(FentevelErrorCode.createError(
                            FentevelErrorCode.ErrorCode.PROVISION_DEVICE_NOT_FOUND));
                }
            }
        });
    }

    /**
     * Requests ProvisioningV51Codec.TARGET_MTU. A failure falls back to MIN_MTU, and a success is
     * capped at TARGET_MTU. Both outcomes go on to subscribe, so provisioning proceeds at whatever
     * MTU is in effect.
     */
    private void setV51MtuAndNotify(BleDevice device) {
        setMtu(device, ProvisioningV51Codec.TARGET_MTU, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                applyNegotiatedMtu(ProvisioningMtuPolicy.MIN_MTU, "V5.1 requestMtu 失败");
                FentevelLogUtil.e(TASK_NAME, "" + exception.getDescription());
                openV51ConfigNotify(device);
            }

            @Override
            public void onMtuChanged(int newMtu) {
                applyNegotiatedMtu(Math.min(ProvisioningV51Codec.TARGET_MTU, newMtu), "");
                FentevelLogUtil.d(TASK_NAME, "" + newMtu + ",effectiveMtu=" + mtu);
                openV51ConfigNotify(device);
            }
        });
    }

    /**
     * Subscribes on the config characteristic and routes every notification through the V5.1
     * reassembler. Once the subscription succeeds, a 500 ms timer fails the session unless the MTU
     * ACK finishes first.
     */
    private void openV51ConfigNotify(BleDevice device) {
        bleNotify(device, CONFIG_SERVICE_UUID.toString(), CONFIG_NOTIFY_UUID.toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        FentevelLogUtil.d(TASK_NAME, "");
                        scheduleV51MtuTimeout();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        failV51Config(FentevelErrorCode.ErrorCode.PROVISION_NOTIFY_FAILED,
                                "" + exception.getDescription());
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        handleV51ConfigData(data);
                    }
                });
    }

    private void handleV51ConfigData(byte[] packet) {
        // Returns null until a full message has been reassembled. The current mtu and v51Bmac are
        // passed with every packet.
        byte[] plain = v51Reassembler.accept(packet, mtu, v51Bmac);
        if (plain == null) return;

        String plainText = new String(plain, StandardCharsets.UTF_8);
        FentevelLogUtil.d(TASK_NAME, "" + plainText);
        try {
            JSONObject json = new JSONObject(plainText);
            // An MTU ACK request is handled here and never reaches configDataCallback. Other JSON
            // falls through to the callback, while text that is not JSON is logged and dropped by
            // the catch below.
            if (json.optInt("", -1) == ProvisioningV51Codec.MTU_ACK_CID) {
                // While an ACK is being sent (state 1) or after it finished (state 2), repeated
                // requests are ignored, so each session answers the first request only.
                if (mtuAckState != 0) {
                    FentevelLogUtil.d(TASK_NAME, "" + mtuAckState);
                    return;
                }
                // Falls back to the current mtu when the request carries no readable value.
                int reportedMtu = json.optInt("", mtu);
                acknowledgeV51Mtu(plain, reportedMtu);
                return;
            }
        } catch (Exception e) {
            FentevelLogUtil.e(TASK_NAME, "" + e.getMessage());
            return;
        }

        if (configDataCallback != null) {
            configDataCallback.onDataReceived(plainText);
        }
    }

    /**
     * effectiveMtu clamps the reported value into [MIN_MTU, TARGET_MTU]. A report above TARGET_MTU
     * becomes TARGET_MTU, and one below MIN_MTU becomes MIN_MTU.
     */
    private void acknowledgeV51Mtu(byte[] originalPlainText, int reportedMtu) {
        mtuAckState = 1;
        int effectiveMtu = Math.min(ProvisioningV51Codec.TARGET_MTU, Math.max(ProvisioningMtuPolicy.MIN_MTU, reportedMtu));
        // The ACK re-encodes the request's own plaintext with two fresh random bytes. The packets
        // are written in order, then finishV51ConfigReady reports ready. Any write failure reports
        // PROVISION_MTU_ACK_WRITE_FAILED.
        Runnable sendAck = () -> {
            applyNegotiatedMtu(effectiveMtu, "");
            int packetRandom = new Random().nextInt(256);
            int cipherRandom = new Random().nextInt(256);
            List<byte[]> packets = ProvisioningV51Codec.encodeMtuAck(
                    originalPlainText, packetRandom, cipherRandom, v51Bmac);
            FentevelLogUtil.d(TASK_NAME, "" + reportedMtu
                    + ",effectiveMtu=" + mtu
                    + ",packetRandom=0x" + String.format("", packetRandom)
                    + ",cipherRandom=0x" + String.format("", cipherRandom)
                    + ",packets=" + packets.size());
            for (int i = 0; i < packets.size(); i++) {
                FentevelLogUtil.d(TASK_NAME, "" + (i + 1) + "/" + packets.size()
                        + ",data=" + Utils.getHexBinString(packets.get(i)));
            }
            writeV51Packets(packets, 0, this::finishV51ConfigReady,
                    error -> failV51Config(FentevelErrorCode.ErrorCode.PROVISION_MTU_ACK_WRITE_FAILED,
                            "" + error));
        };

        // If the clamped MTU is below the current one, the link is renegotiated down first. The
        // ACK is sent whether or not that renegotiation succeeds.
        if (effectiveMtu < mtu) {
            setMtu(curBleDevice, effectiveMtu, new BleMtuChangedCallback() {
                @Override
                public void onSetMTUFailure(BleException exception) {
                    // MTU 调整失败时仍按当前 MTU 发送 ACK
                    FentevelLogUtil.e(TASK_NAME, "" + exception.getDescription());
                    sendAck.run();
                }

                @Override
                public void onMtuChanged(int newMtu) {
                    // Clamps again, in case the stack reports a value outside [MIN_MTU,
                    // effectiveMtu].
                    applyNegotiatedMtu(Math.min(effectiveMtu, Math.max(ProvisioningMtuPolicy.MIN_MTU, newMtu)), "");
                    sendAck.run();
                }
            });
        } else {
            sendAck.run();
        }
    }

    /**
     * Writes one packet per call and recurses from the success callback, so packets go out
     * strictly one after another. Once index passes the end, onComplete runs, so an empty list
     * completes at once without writing.
     */
    private void writeV51Packets(List<byte[]> packets, int index, Runnable onComplete,
                                 V51WriteFailure onFailure) {
        if (index >= packets.size()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        final byte[] packet = packets.get(index);
        write(curBleDevice, CONFIG_SERVICE_UUID.toString(), CONFIG_WRITE_UUID.toString(),
                packet, false, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        writeV51Packets(packets, index + 1, onComplete, onFailure);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (onFailure != null) onFailure.onFailure(exception.getDescription());
                    }
                });
    }

    /**
     * Replaces any pending timer. When it fires it fails only if the session is still on V5.1 and
     * the ACK has not reached state 2, so a completed ACK makes it harmless.
     */
    private void scheduleV51MtuTimeout() {
        cancelV51MtuTimeout();
        v51MtuTimeoutRunnable = () -> {
            if (useV51Provisioning && mtuAckState != 2) {
                failV51Config(FentevelErrorCode.ErrorCode.PROVISION_MTU_ACK_TIMEOUT,
                        "");
            }
        };
        mainHandler.postDelayed(v51MtuTimeoutRunnable, V51_MTU_ACK_TIMEOUT_MS);
    }

    private void cancelV51MtuTimeout() {
        if (v51MtuTimeoutRunnable != null) {
            mainHandler.removeCallbacks(v51MtuTimeoutRunnable);
            v51MtuTimeoutRunnable = null;
        }
    }

    /**
     * Fires 3 s after ACK waiting begins. It sets configReadyDelivered, so an ACK that finishes
     * later can no longer report ready through deliverConfigReady.
     */
    private void scheduleLegacyMtuTimeout() {
        cancelLegacyMtuTimeout();
        legacyMtuTimeoutRunnable = () -> {
            if (!useV51Provisioning && !configReadyDelivered && mtuAckState != 2) {
                configReadyDelivered = true;
                if (v51ConnectCallback != null) {
                    v51ConnectCallback.onFailed(FentevelErrorCode.createError(
                            FentevelErrorCode.ErrorCode.PROVISION_MTU_ACK_TIMEOUT)
                            .withDetail("timeoutMs", LEGACY_MTU_ACK_TIMEOUT_MS));
                }
            }
        };
        mainHandler.postDelayed(legacyMtuTimeoutRunnable, LEGACY_MTU_ACK_TIMEOUT_MS);
    }

    private void cancelLegacyMtuTimeout() {
        if (legacyMtuTimeoutRunnable != null) {
            mainHandler.removeCallbacks(legacyMtuTimeoutRunnable);
            legacyMtuTimeoutRunnable = null;
        }
    }

    /**
     * Replaces any pending setup timer. It reports a failure only if no outcome was delivered yet
     * and a connect callback is still registered.
     */
    private void scheduleConfigSetupTimeout() {
        cancelConfigSetupTimeout();
        configSetupTimeoutRunnable = () -> {
            if (!configReadyDelivered && v51ConnectCallback != null) {
                configReadyDelivered = true;
                v51ConnectCallback.onFailed(FentevelErrorCode.createError(
                        FentevelErrorCode.ErrorCode.DEVICE_ADD_CONNECT_FAILED,
                        "配网蓝牙通道建立超时")
                        .withDetail("timeoutMs", CONFIG_SETUP_TIMEOUT_MS));
            }
        };
        mainHandler.postDelayed(configSetupTimeoutRunnable, CONFIG_SETUP_TIMEOUT_MS);
    }

    private void cancelConfigSetupTimeout() {
        if (configSetupTimeoutRunnable != null) {
            mainHandler.removeCallbacks(configSetupTimeoutRunnable);
            configSetupTimeoutRunnable = null;
        }
    }

    /**
     * Ignored on the V5.1 path and once an outcome was delivered. Otherwise it marks delivery and
     * stops the legacy timer before reporting.
     */
    private void failLegacyMtuAck(String message) {
        if (useV51Provisioning || configReadyDelivered) return;
        configReadyDelivered = true;
        cancelLegacyMtuTimeout();
        if (v51ConnectCallback != null) {
            v51ConnectCallback.onFailed(FentevelErrorCode.createError(
                    FentevelErrorCode.ErrorCode.PROVISION_MTU_ACK_WRITE_FAILED, message));
        }
    }

    /**
     * notifyAckDone sets mtuAckState to 2, which hasReadyConfigSession and the reuse path require,
     * and runs any registered ACK callback before onReady.
     */
    private void finishV51ConfigReady() {
        if (v51ReadyDelivered) return;
        v51ReadyDelivered = true;
        configReadyDelivered = true;
        cancelConfigSetupTimeout();
        cancelV51MtuTimeout();
        notifyAckDone();
        FentevelLogUtil.d(TASK_NAME, "");
        if (v51ConnectCallback != null) v51ConnectCallback.onReady(nowBle);
    }

    /**
     * Shares the v51ReadyDelivered guard with finishV51ConfigReady, so only the first of ready,
     * notify failure, ACK write failure or ACK timeout reaches the caller.
     */
    private void failV51Config(FentevelErrorCode.ErrorCode code, String message) {
        if (v51ReadyDelivered) return;
        v51ReadyDelivered = true;
        cancelConfigSetupTimeout();
        cancelV51MtuTimeout();
        FentevelLogUtil.e(TASK_NAME, "" + message);
        if (v51ConnectCallback != null) v51ConnectCallback.onFailed(
                FentevelErrorCode.createError(code, message));
    }

    public boolean isUsingV51Provisioning() {
        return useV51Provisioning;
    }

    /**
     * Looks only at the advertised protocol type, whether or not V5.1 was requested for the
     * session.
     */
    public boolean isCurrentConfigDeviceV51() {
        return curBleDevice != null && curBleDevice.getProtocolType() == ProvisioningV51Codec.PROTOCOL_TYPE;
    }

    /**
     * 判断指定 wifiMac 是否已有可复用且 MTU ACK 已完成的配网连接。
     */
    public synchronized boolean hasReadyConfigSession(String wifiMac, boolean requireV51) {
        // A session counts as ready only if the mapped device is also the current one, is still
        // connected, has had ready delivered and has finished its ACK. requireV51 additionally
        // requires the V5.1 path.
        String session = normalizeMac(wifiMac);
        BleDevice device = connectedDevices.get(session);
        if (device == null || device != curBleDevice || !BleManager.getInstance().isConnected(device)) {
            return false;
        }
        return configReadyDelivered
                && mtuAckState == 2
                && (!requireV51 || useV51Provisioning);
    }

    /**
     * 通过配网通道查询设备周边 Wi-Fi 列表（CID=30016），仅 V5.1 配网设备支持。
     */
    public synchronized void queryProvisioningWifiList(String wifiMac, ProvisioningWifiListCallback callback) {
        // A null callback returns silently, and an empty MAC fails with INVALID_PARAMETER.
        if (TextUtils.isEmpty(wifiMac) || callback == null) {
            if (callback != null) callback.onFailed(FentevelErrorCode.createError(
                    FentevelErrorCode.ErrorCode.INVALID_PARAMETER, ""));
            return;
        }
        // A running query ends with OPERATION_CONFLICT. Because that is a failure,
        // finishWifiListQuery also resets its session before this one starts.
        if (wifiListQueryActive) {
            finishWifiListQuery(wifiListQueryId, null, FentevelErrorCode.createError(
                    FentevelErrorCode.ErrorCode.OPERATION_CONFLICT, ""));
        }
        // 没有可复用的就绪会话时，先清理残留会话
        if (!hasReadyConfigSession(wifiMac, true)) {
            resetConfigSession(wifiMac, true);
        }

        // Each callback below captures this id, so results from a superseded query are ignored.
        final long queryId = ++wifiListQueryId;
        wifiListQueryActive = true;
        wifiListQueryCallback = callback;
        wifiListQueryMac = wifiMac;
        connectForConfig(wifiMac, true, new ConfigConnectCallback() {
            @Override
            public void onReady(String nowBle) {
                if (!isWifiListQueryActive(queryId)) return;
                // A device that did not use V5.1 framing cannot answer this query, so it fails
                // with INVALID_PARAMETER.
                if (!isUsingV51Provisioning()) {
                    finishWifiListQuery(queryId, null, FentevelErrorCode.createError(
                            FentevelErrorCode.ErrorCode.INVALID_PARAMETER, ""));
                    return;
                }
                // The response handler and the 25 s timer are set up before the request is
                // written, so a reply cannot arrive unhandled. A successful write is only logged,
                // because the result comes through the data callback.
                setConfigDataCallback(plainText -> handleWifiListQueryResponse(queryId, plainText));
                scheduleWifiListQueryTimeout(queryId);
                FentevelLogUtil.d(TASK_NAME, "");
                sendProvisioningData(ProvisioningV51Payload.wifiListQuery(), new WriteResultCallback() {
                    @Override
                    public void onComplete() {
                        FentevelLogUtil.d(TASK_NAME, "");
                    }

                    @Override
                    public void onFailed(FentevelErrorCode error) {
                        finishWifiListQuery(queryId, null, error);
                    }
                });
            }

            @Override
            public void onFailed(String errorMsg) {
                finishWifiListQuery(queryId, null, FentevelErrorCode.createError(
                        FentevelErrorCode.ErrorCode.DEVICE_ADD_CONNECT_FAILED, errorMsg));
            }

            @Override
            public void onFailed(FentevelErrorCode error) {
                finishWifiListQuery(queryId, null, error);
            }
        });
    }

    private synchronized boolean isWifiListQueryActive(long queryId) {
        return wifiListQueryActive && wifiListQueryId == queryId;
    }

    private void handleWifiListQueryResponse(long queryId, String plainText) {
        // Replies for an older query, and empty text, are ignored.
        if (!isWifiListQueryActive(queryId) || TextUtils.isEmpty(plainText)) return;
        try {
            JSONObject json = new JSONObject(plainText);
            // Messages with another command id are skipped, and the query keeps waiting for its
            // own reply or the timeout.
            if (json.optInt("", -1) != WIFI_LIST_CID) return;
            int rc = json.optInt("", -1);
            // A non-zero rc ends the query with DEVICE_ADD_FAILED, carrying rc as the server code.
            if (rc != 0) {
                finishWifiListQuery(queryId, null, FentevelErrorCode.createError(
                        FentevelErrorCode.ErrorCode.DEVICE_ADD_FAILED,
                        "" + rc)
                        .withServerCode(rc)
                        .withDetail("", WIFI_LIST_CID));
                return;
            }

            // A reply without SSID_LIST gives an empty list, which is still reported as success.
            JSONArray source = json.optJSONArray("SSID_LIST");
            // 同名 SSID 只保留信号最强的一条
            Map<String, ProvisioningWifiNetwork> strongestBySsid = new LinkedHashMap<>();
            if (source != null) {
                for (int i = 0; i < source.length(); i++) {
                    JSONObject item = source.optJSONObject(i);
                    if (item == null) continue;
                    String ssid = item.optString("SSID", "");
                    if (TextUtils.isEmpty(ssid)) continue;
                    ProvisioningWifiNetwork network = new ProvisioningWifiNetwork(
                            ssid, item.optInt("RSSI", -127), item.optInt("AUTH", 1));
                    ProvisioningWifiNetwork existing = strongestBySsid.get(ssid);
                    if (existing == null || network.getRssi() > existing.getRssi()) {
                        strongestBySsid.put(ssid, network);
                    }
                }
            }
            List<ProvisioningWifiNetwork> result = new ArrayList<>(strongestBySsid.values());
            // Sorted strongest first. For example, -55, -80 and -62 come out as -55, -62, -80.
            result.sort((left, right) -> Integer.compare(right.getRssi(), left.getRssi()));
            finishWifiListQuery(queryId, result, null);
        } catch (Exception e) {
            finishWifiListQuery(queryId, null, FentevelErrorCode.createError(
                    FentevelErrorCode.ErrorCode.PROVISION_ENCODE_FAILED,
                    "" + e.getMessage())
                    .withDetail("", WIFI_LIST_CID));
        }
    }

    /**
     * After 25 s the query ends with PROVISION_RESULT_TIMEOUT. If the id has changed by then,
     * finishWifiListQuery ignores it.
     */
    private synchronized void scheduleWifiListQueryTimeout(long queryId) {
        cancelWifiListQueryTimeout();
        wifiListQueryTimeoutRunnable = () -> finishWifiListQuery(queryId, null,
                FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.PROVISION_RESULT_TIMEOUT,
                        "")
                        .withDetail("", WIFI_LIST_CID)
                        .withDetail("timeoutMs", WIFI_LIST_TIMEOUT_MS));
        mainHandler.postDelayed(wifiListQueryTimeoutRunnable, WIFI_LIST_TIMEOUT_MS);
    }

    private synchronized void cancelWifiListQueryTimeout() {
        if (wifiListQueryTimeoutRunnable != null) {
            mainHandler.removeCallbacks(wifiListQueryTimeoutRunnable);
            wifiListQueryTimeoutRunnable = null;
        }
    }

    /**
     * Ends the query only if the id still matches, so the timer, the reply and a cancel cannot all
     * report. State, the timer and the data callback are cleared before the result is posted to
     * the main thread.
     */
    private synchronized void finishWifiListQuery(long queryId, List<ProvisioningWifiNetwork> result,
                                                  FentevelErrorCode error) {
        if (!wifiListQueryActive || wifiListQueryId != queryId) return;
        ProvisioningWifiListCallback callback = wifiListQueryCallback;
        String queryMac = wifiListQueryMac;
        wifiListQueryActive = false;
        wifiListQueryCallback = null;
        wifiListQueryMac = null;
        cancelWifiListQueryTimeout();
        setConfigDataCallback(null);
        // 失败时重置配网会话；成功时保留已建立的配网会话
        if (error != null) {
            resetConfigSession(queryMac, true);
        } else {
            FentevelLogUtil.d(TASK_NAME, "" + queryMac);
        }
        if (callback == null) return;
        mainHandler.post(() -> {
            if (error != null) {
                callback.onFailed(error);
            } else {
                callback.onSuccess(result != null ? result : new ArrayList<>());
            }
        });
    }

    /**
     * 结束进行中的 Wi-Fi 列表查询；没有查询时重置对应设备的配网会话。
     */
    public synchronized void releaseProvisioningWifiListSession(String wifiMac) {
        // An empty MAC matches any active query. A matching query is cancelled with
        // TASK_CANCELLED, which also resets its session through finishWifiListQuery.
        String session = normalizeMac(wifiMac);
        if (wifiListQueryActive && (TextUtils.isEmpty(session)
                || session.equals(normalizeMac(wifiListQueryMac)))) {
            finishWifiListQuery(wifiListQueryId, null, FentevelErrorCode.createError(
                    FentevelErrorCode.ErrorCode.TASK_CANCELLED,
                    ""));
            return;
        }
        // Without an active query, the session is reset only when the MAC is empty or belongs to
        // the current device, so an unrelated MAC leaves the current session alone.
        if (TextUtils.isEmpty(session) || isSameWifiDevice(curBleDevice, session)) {
            resetConfigSession(wifiMac, true);
        }
    }

    /**
     * 配网通道：发送明文 JSON 字符串。
     * <ul>
     *   <li>V5.1 设备 → 按 V5.1 编码分包写入</li>
     *   <li>旧设备 → XOR 加密后分包写入</li>
     * </ul>
     */
    public void sendProvisioningData(String plainText) {
        sendProvisioningData(plainText, null);
    }

    /**
     * 配网通道：发送明文 JSON 字符串，全部包写完或写入失败后回调 callback。
     */
    public void sendProvisioningData(String plainText, WriteResultCallback callback) {
        // Each call replaces configWriteCallback, and the V5.1 and legacy senders both report to
        // whichever callback is stored when they finish.
        this.configWriteCallback = callback;

        if (useV51Provisioning) {
            // For example, after 255 the counter masks to 0. rid is a fresh random byte per
            // message.
            int sid = (v51Sid++) & 0xFF;
            int rid = new Random().nextInt(256);
            // Splits the UTF-8 bytes according to the current mtu, so the MTU agreed during the
            // ACK decides the packet size.
            List<byte[]> packets = ProvisioningV51Codec.encodeRegular(
                    plainText.getBytes(StandardCharsets.UTF_8), mtu, sid, rid, v51Bmac);
            FentevelLogUtil.d(TASK_NAME, "[V5.1][ff03] 发送 provisioning,sid=" + sid
                    + ",packets=" + packets.size());
            writeV51Packets(packets, 0, this::completeConfigWrite, this::failConfigWrite);
            return;
        }

        // 旧设备：XOR 加密后分包发送
        String encoded = Utils.xorEncrypt(plainText, StandardCharsets.UTF_8, nowBle);
        sendConfigData(Utils.toBytes(encoded.toLowerCase(Locale.ROOT)));
    }

    /**
     * Legacy path requests DEFAULT_MTU. On failure it uses MIN_MTU and marks the ACK as done
     * (state 2), so no ACK is awaited. On success the ACK request is awaited.
     */
    private void setConfigMtuAndNotify(BleDevice device, ConfigConnectCallback callback) {
        setMtu(device, FentevelConstants.Ble.DEFAULT_MTU, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                FentevelLogUtil.e(TASK_NAME, "[Config] 设置 MTU 失败，使用默认值继续开 Notify");
                applyNegotiatedMtu(ProvisioningMtuPolicy.MIN_MTU, "");
                mtuAckState = 2;
                openEe02ThenFf02(device, false, callback);
            }

            @Override
            public void onMtuChanged(int newMtu) {
                FentevelLogUtil.d(TASK_NAME, "[Config] MTU 设置成功,newMtu=" + newMtu);
                applyNegotiatedMtu(newMtu, "");
                // MTU 设置成功后等待设备发来 CID=30012 并回复 ACK
                openEe02ThenFf02(device, true, callback);
            }
        });
    }

    /**
     * 配网时先订阅数据通道 Notify，再订阅配网通道 Notify。
     */
    private void openEe02ThenFf02(BleDevice device, boolean waitForAck, ConfigConnectCallback callback) {
        // The data notify is opened first because parseBLEData answers an MTU request arriving
        // there through sendConfigAck. Only then is the config notify opened.
        bleNotify(device, SERVICE_UUID.toString(),
                NOTIFY_CHARACTERISTIC_UUID.toString(), new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        FentevelLogUtil.d(TASK_NAME, "[ee02] onNotifySuccess,mac=" + device.getMac());
                        if (waitForAck) {
                            // If the ACK already finished, the config notify opens at once.
                            // Otherwise an ACK callback is registered, unless one already exists,
                            // and the 3 s legacy timer starts.
                            if (mtuAckState == 2) {
                                openConfigNotify(device, callback);
                            } else {
                                // ACK 写完后再开通配网通道 Notify
                                if (configAckDoneCallback == null) {
                                    configAckDoneCallback = () -> {
                                        FentevelLogUtil.d(TASK_NAME, "[Config] ACK 完毕，开通 ff02 Notify");
                                        configAckDoneCallback = null;
                                        openConfigNotify(device, callback);
                                    };
                                }
                                scheduleLegacyMtuTimeout();
                            }
                        } else {
                            openConfigNotify(device, callback);
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        FentevelLogUtil.e(TASK_NAME, "[ee02] onNotifyFailure（配网）,mac="
                                + device.getMac() + "" + exception.getDescription());
                        // 订阅失败时不等待 ACK，直接开通配网通道
                        mtuAckState = 2;
                        openConfigNotify(device, callback);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        FentevelLogUtil.d(TASK_NAME, "" + device.getMac()
                                + ",data=" + Utils.toHex(data));
                        parseBLEData(data);
                    }
                });
    }

    private void openConfigNotify(BleDevice device, ConfigConnectCallback callback) {
        openConfigNotify(device, callback, false);
    }

    /**
     * waitForLegacyMtuAck is true only when a reused connection switches from V5.1 to legacy.
     * Ready is then delayed until notifyAckDone runs the callback set here, which replaces any
     * earlier one.
     */
    private void openConfigNotify(BleDevice device, ConfigConnectCallback callback,
                                  boolean waitForLegacyMtuAck) {
        bleNotify(device, CONFIG_SERVICE_UUID.toString(),
                CONFIG_NOTIFY_UUID.toString(), new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        FentevelLogUtil.d(TASK_NAME, "[Config] Notify 开通成功,mac=" + device.getMac());
                        if (waitForLegacyMtuAck) {
                            FentevelLogUtil.d(TASK_NAME, "");
                            configAckDoneCallback = () -> {
                                configAckDoneCallback = null;
                                deliverConfigReady(callback);
                            };
                            scheduleLegacyMtuTimeout();
                        } else {
                            deliverConfigReady(callback);
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // Cancels the setup timer and reports PROVISION_NOTIFY_FAILED straight to
                        // the callback passed in.
                        FentevelLogUtil.e(TASK_NAME, "[Config] Notify 开通失败,mac=" + device.getMac());
                        cancelConfigSetupTimeout();
                        if (callback != null) callback.onFailed(FentevelErrorCode.createError(
                                FentevelErrorCode.ErrorCode.PROVISION_NOTIFY_FAILED,
                                "" + exception.getDescription()));
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        FentevelLogUtil.d(TASK_NAME, ""
                                + device.getMac() + ",len=" + data.length);
                        handleConfigData(data);
                    }
                });
    }

    private void deliverConfigReady(ConfigConnectCallback callback) {
        // The once-only guard ensures that a late ACK, a timeout and a direct open cannot report
        // ready twice.
        if (configReadyDelivered) return;
        configReadyDelivered = true;
        cancelConfigSetupTimeout();
        cancelLegacyMtuTimeout();
        if (callback != null) callback.onReady(nowBle);
    }

    /**
     * 配网数据包处理：累积分包、XOR 解密，并处理 MTU ACK 请求（CID=30012）。
     */
    private void handleConfigData(byte[] data) {
        // Each packet starts with a 2-byte header that is stripped. The remaining bytes are
        // appended as hex, and packets shorter than 2 bytes are dropped.
        if (data == null || data.length < 2) return;

        String configHex = "";
        if (data.length > 2) {
            configHex = Utils.getHexBinString(Utils.subByte(data, 2, data.length - 2));
        }

        if ("".equals(configHex)) {
            FentevelLogUtil.d(TASK_NAME, "[Config] 收到脂数据，抛弃");
            return;
        }

        allConfigDataStringResult = allConfigDataStringResult + configHex;

        // 收到未满 ATT 载荷的包视为最后一包，整体解密
        if (data.length == 2 || data.length < ProvisioningMtuPolicy.attPayloadLimit(mtu)) {
            String allCache = allConfigDataStringResult;
            allConfigDataStringResult = "";

            FentevelLogUtil.d(TASK_NAME, "" + allCache.length());

            String decrypted;
            try {
                // The accumulator was already cleared, so a message that fails to decrypt is
                // discarded and the next packet starts a new message.
                decrypted = Utils.xorDecrypt(allCache, StandardCharsets.UTF_8, nowBle);
            } catch (Exception e) {
                FentevelLogUtil.e(TASK_NAME, "" + e.getMessage());
                return;
            }

            FentevelLogUtil.d(TASK_NAME, "[Config] 解密完成,decrypted=" + decrypted);

            try {
                JSONObject json = new JSONObject(decrypted);
                // The MTU request is answered here and not forwarded. Text that is not JSON still
                // falls through to configDataCallback, because the catch below only logs.
                if (json.optInt("", -1) == FentevelConstants.ConfigNetworkCID.CONFIG_NETWORK_RECEIVE_MTU) {
                    // ACK 发送中时忽略重复的 30012
                    if (mtuAckState == 1) {
                        FentevelLogUtil.d(TASK_NAME, "");
                        return;
                    }
                    FentevelLogUtil.d(TASK_NAME, "[Config] 收到 CID=30012，回复 ACK,payload=" + decrypted);
                    sendConfigAck(decrypted);
                    return;
                }
            } catch (Exception e) {
                FentevelLogUtil.e(TASK_NAME, "" + e.getMessage());
            }

            if (configDataCallback != null) {
                configDataCallback.onDataReceived(decrypted);
            }
        }
    }

    /**
     * 配网 MTU ACK：XOR 加密 → 按 18 字节分包 → 逐包写入。
     * 完成后回调 {@link #configAckDoneCallback}。
     */
    private void sendConfigAck(String plainText) {
        // Packets are cut at DEFAULT_DATA_LENGTH whatever the negotiated dataLength is. For
        // example, 40 encoded bytes give chunks of 18, 18 and 4. 36 bytes give 18 and 18 plus a
        // header-only end packet with index 3.
        mtuAckState = 1;
        try {
            String encode = Utils.xorEncrypt(plainText, StandardCharsets.UTF_8, nowBle);
            byte[] dataBytes = Utils.toBytes(encode.toLowerCase(Locale.ROOT));
            final int ACK_PACK_SIZE = FentevelConstants.Ble.DEFAULT_DATA_LENGTH; // 每包 18 字节数据

            // The random byte falls in 0..254 and heads every ACK packet.
            int random = new Random().nextInt(255);
            int totalPkgs = dataBytes.length % ACK_PACK_SIZE == 0
                    ? dataBytes.length / ACK_PACK_SIZE
                    : dataBytes.length / ACK_PACK_SIZE + 1;

            List<byte[]> pkgList = new ArrayList<>();
            for (int i = 0; i < totalPkgs; i++) {
                pkgList.add(Utils.subByte(dataBytes, i * ACK_PACK_SIZE,
                        dataBytes.length >= (i * ACK_PACK_SIZE + ACK_PACK_SIZE)
                                ? ACK_PACK_SIZE
                                : (dataBytes.length - i * ACK_PACK_SIZE)));
            }
            // If the encoded text is empty, pkgList is empty and get(-1) throws. The catch below
            // then reports an ACK failure.
            int lastPkgLen = pkgList.get(pkgList.size() - 1).length;
            sendConfigAckPkg(pkgList, random, totalPkgs, new int[]{0}, lastPkgLen);
        } catch (Exception e) {
            FentevelLogUtil.e(TASK_NAME, "" + e.getMessage());
            failLegacyMtuAck("" + e.getMessage());
        }
    }

    /** 递归发送 MTU ACK 包。 */
    private void sendConfigAckPkg(List<byte[]> pkgList, int random, int total,
                                  int[] indexRef, int lastPkgLen) {
        // indexRef is a one-element array so the 1-based counter keeps its value across the
        // recursive calls. The head of pkgList is written and removed only after a successful
        // write.
        if (pkgList.isEmpty()) return;
        indexRef[0] += 1;
        WriteBuffer writeBuffer = new WriteBuffer(pkgList.get(0).length + 2);
        writeBuffer.writeByte(random);
        writeBuffer.writeByte(indexRef[0]);
        writeBuffer.writeBytes(pkgList.get(0));
        FentevelLogUtil.d(TASK_NAME, "[ff03] ACK sendPkg,idx=" + indexRef[0] + "/" + total
                + ",data=" + Utils.getHexBinString(writeBuffer.array()));

        write(curBleDevice, CONFIG_SERVICE_UUID.toString(), CONFIG_WRITE_UUID.toString(),
                writeBuffer.array(), false, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total2, byte[] justWrite) {
                        pkgList.remove(0);
                        // The end packet carries index total + 1. Its success marks the ACK done
                        // just as the plain final-packet branch does.
                        if (pkgList.isEmpty() && lastPkgLen == FentevelConstants.Ble.DEFAULT_DATA_LENGTH) {
                            // 最后一包正好 18 字节时，补发一个只含包头的结束包
                            WriteBuffer end = new WriteBuffer(2);
                            end.writeByte(random);
                            end.writeByte(total + 1);
                            write(curBleDevice, CONFIG_SERVICE_UUID.toString(),
                                    CONFIG_WRITE_UUID.toString(), end.array(), false,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int c, int t, byte[] j) {
                                            FentevelLogUtil.d(TASK_NAME, "");
                                            notifyAckDone();
                                        }

                                        @Override
                                        public void onWriteFailure(BleException e) {
                                            FentevelLogUtil.e(TASK_NAME, "" + e.getDescription());
                                            failLegacyMtuAck("" + e.getDescription());
                                        }
                                    });
                        } else if (!pkgList.isEmpty()) {
                            sendConfigAckPkg(pkgList, random, total, indexRef, lastPkgLen);
                        } else {
                            FentevelLogUtil.d(TASK_NAME, "");
                            notifyAckDone();
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException e) {
                        FentevelLogUtil.e(TASK_NAME, "" + e.getDescription());
                        failLegacyMtuAck("" + e.getDescription());
                    }
                });
    }

    /** 标记 MTU ACK 已写完，并通知已注册的回调。 */
    private void notifyAckDone() {
        // State 2 is what hasReadyConfigSession, isMtuAckDone and the reuse path test. The legacy
        // timer is stopped before the callback, so it cannot fire afterwards.
        mtuAckState = 2;
        cancelLegacyMtuTimeout();
        if (configAckDoneCallback != null) {
            configAckDoneCallback.onAckDone();
        }
    }

    /** 注册配网通道数据回调。 */
    public void setConfigDataCallback(ConfigDataCallback callback) {
        // Replaces any earlier callback. Null stops delivery of non-ACK config messages.
        this.configDataCallback = callback;
    }

    /** 注册 MTU ACK 完毕回调。 */
    public void setConfigAckDoneCallback(ConfigAckDoneCallback callback) {
        this.configAckDoneCallback = callback;
    }

    /** MTU ACK 是否已完成。 */
    public boolean isMtuAckDone() {
        return mtuAckState == 2;
    }

    /**
     * 通过配网通道分包发送数据（独立于数据通道）。
     *
     * @param data 待发送的字节数据
     */
    public void sendConfigData(byte[] data) {
        // Chunks by the current dataLength. With 18, 40 bytes give 3 chunks (18, 18, 4), and 36
        // bytes give 2 chunks plus an end packet indexed 3. Empty data gives no chunks and
        // completes without writing.
        configIsSendEmpty = false;
        configBleDataList = new ArrayList<>();
        FentevelLogUtil.d(TASK_NAME, "" + mtu
                + ",dataLength=" + dataLength
                + ",packetLimit=" + (dataLength + 2)
                + ",payloadLength=" + data.length);
        int allPackageNum = data.length % dataLength == 0
                ? data.length / dataLength
                : data.length / dataLength + 1;
        for (int i = 0; i < allPackageNum; i++) {
            configBleDataList.add(Utils.subByte(data, i * dataLength,
                    data.length >= (i * dataLength + dataLength)
                            ? dataLength
                            : (data.length - i * dataLength)));
        }
        // One random byte in 0..254 heads every packet of this message.
        configDataRandom = new Random().nextInt(255);
        configSendIndex = 0;
        configSendNum = configBleDataList.size();
        sendConfigSubData(configBleDataList);
    }

    private void sendConfigSubData(List<byte[]> dataList) {
        if (dataList.size() > 0) {
            WriteBuffer writeBuffer = new WriteBuffer(dataList.get(0).length + 2);
            writeBuffer.writeByte(configDataRandom);
            configSendIndex += 1;
            writeBuffer.writeByte(configSendIndex);
            writeBuffer.writeBytes(dataList.get(0));

            FentevelLogUtil.d(TASK_NAME, "[ff03] sendSubData,idx=" + configSendIndex + "/" + configSendNum
                    + ",data=" + Utils.getHexBinString(writeBuffer.array()));

            write(curBleDevice, CONFIG_SERVICE_UUID.toString(), CONFIG_WRITE_UUID.toString(),
                    writeBuffer.array(), false, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // The need for an end packet is checked before the last full-length
                            // chunk is removed, because afterwards the list is empty and its
                            // length is no longer known.
                            if (configBleDataList.size() == 1
                                    && configBleDataList.get(0).length == dataLength) {
                                configIsSendEmpty = true;
                            }
                            configBleDataList.remove(0);
                            sendConfigSubData(configBleDataList);
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            FentevelLogUtil.e(TASK_NAME, "" + exception.getDescription());
                            failConfigWrite(exception.getDescription());
                        }
                    });
        } else if (configIsSendEmpty) {
            // 最后一包正好满 dataLength 时，补发一个只含包头的结束包
            WriteBuffer writeBuffer = new WriteBuffer(2);
            writeBuffer.writeByte(configDataRandom);
            writeBuffer.writeByte(configSendNum + 1);

            FentevelLogUtil.d(TASK_NAME, "[ff03] sendSubData end,len=" + writeBuffer.array().length);

            write(curBleDevice, CONFIG_SERVICE_UUID.toString(), CONFIG_WRITE_UUID.toString(),
                    writeBuffer.array(), false, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            FentevelLogUtil.d(TASK_NAME, "");
                            completeConfigWrite();
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            FentevelLogUtil.e(TASK_NAME, "");
                            failConfigWrite(exception.getDescription());
                        }
                    });
        } else {
            // 最后一包未满，无需结束包
            completeConfigWrite();
        }
    }

    /** 配网通道写入全部完成后回调。 */
    private void completeConfigWrite() {
        // The stored callback is cleared before it is invoked, so the callback can start another
        // send without it being overwritten.
        WriteResultCallback callback = configWriteCallback;
        configWriteCallback = null;
        if (callback != null) callback.onComplete();
    }

    private void failConfigWrite(String nativeMessage) {
        WriteResultCallback callback = configWriteCallback;
        configWriteCallback = null;
        if (callback != null) callback.onFailed(FentevelErrorCode.createError(
                FentevelErrorCode.ErrorCode.PROVISION_WRITE_FAILED, nativeMessage));
    }

    /**
     * 清理一次性配网会话；wifiMac 为空时断开全部设备，否则只处理对应设备。
     */
    public synchronized void resetConfigSession(String wifiMac, boolean disconnectBle) {
        // The cancel is wrapped so that a thrown exception cannot stop the rest of the reset.
        try {
            cancelScan();
        } catch (Exception e) {
            FentevelLogUtil.e(TASK_NAME, "[Config] cancel scan while reset failed,ex=" + e.getMessage());
        }

        BleDevice targetDevice = null;
        // The target is the mapped device for this MAC, or the current device if its Wi-Fi MAC
        // matches. Mapping removal happens even when disconnectBle is false.
        String session = normalizeMac(wifiMac);
        if (!TextUtils.isEmpty(session)) {
            targetDevice = connectedDevices.remove(session);
            if (targetDevice == null && isSameWifiDevice(curBleDevice, session)) {
                targetDevice = curBleDevice;
            }
        }

        // A known target is disconnected alone. An empty MAC disconnects every device. A non-empty
        // MAC with no known device disconnects nothing.
        if (disconnectBle) {
            if (targetDevice != null) {
                BleManager.getInstance().disconnect(targetDevice);
            } else if (TextUtils.isEmpty(session)) {
                BleManager.getInstance().disconnectAllDevice();
            }
        }

        if (TextUtils.isEmpty(session) || isSameWifiDevice(curBleDevice, session)) {
            curBleDevice = null;
        }
        // The shared state reset runs in every case. It also clears the data-path send state,
        // nowBle, mtu and dataLength, which affects any data-channel connection as well.
        resetConfigStateLocked();
    }

    /**
     * Only resetConfigSession and disconnectAllDevice call this, and both hold the instance lock.
     * All three timers are cancelled first, so none can fire against the cleared state.
     */
    private void resetConfigStateLocked() {
        cancelV51MtuTimeout();
        cancelLegacyMtuTimeout();
        cancelConfigSetupTimeout();
        v51Reassembler.reset();
        configBleData = null;
        configBleDataList = null;
        configIsSendEmpty = false;
        configSendIndex = 0;
        configSendNum = 0;
        configDataRandom = 0;
        allConfigDataStringResult = "";
        configDataCallback = null;
        configAckDoneCallback = null;
        configWriteCallback = null;
        mtuAckState = 0;
        nowBle = "";
        mtu = FentevelConstants.Ble.DEFAULT_MTU;
        dataLength = FentevelConstants.Ble.DEFAULT_DATA_LENGTH;
        bleData = null;
        bleDataList = null;
        isSendEmpty = false;
        bleWriteFail = false;
        sendIndex = 0;
        sendNum = 0;
        dataRandom = 0;
        allBleDataStringResult = "";
        awsProvisioningEnabled = false;
        useV51Provisioning = false;
        v51ReadyDelivered = false;
        v51Bmac = 0;
        v51Sid = 0;
        v51ConnectCallback = null;
        configReadyDelivered = false;
    }

    /**
     * Null or empty input gives an empty string, which callers treat as matching every device.
     */
    private String normalizeMac(String mac) {
        if (TextUtils.isEmpty(mac)) return "";
        return mac.toLowerCase(Locale.ROOT).replaceAll(":", "");
    }

    private boolean isSameWifiDevice(BleDevice device, String normalizedWifiMac) {
        // Both sides are normalized, so "AA:BB:..." on the device matches "aabb...".
        if (device == null || TextUtils.isEmpty(normalizedWifiMac)) return false;
        String deviceWifiMac = normalizeMac(device.getWifiMac());
        return normalizedWifiMac.equals(deviceWifiMac);
    }

    /** 从广播的 ff 字段中提取 nowBle，用作 XOR 密钥。 */
    private String extractNowBle(BleDevice bleDevice) {
        // Walks the advertisement's length-type-content structures in hex. For a type beginning
        // with ff and content longer than 8 hex characters, it takes hex characters [len-8,
        // len-6). For example, content "0102030405" gives "02". The last matching structure wins,
        // and no match gives an empty string.
        if (bleDevice.getScanRecord() == null) return FentevelConstants.Ble.DEFAULT_ENCRYPTION_KEY;
        String nowBle = "";
        String scanRecordHex = Utils.toHex(bleDevice.getScanRecord());

        for (int i = 0; i < bleDevice.getScanRecord().length; i++) {
            int index = Integer.parseInt(scanRecordHex.substring(0, 2), 16);
            // A zero length, or a length running past the remaining hex, ends the walk. The loop
            // bound also caps iterations at the record's byte count.
            if (index == 0 || (index * 2 + 2) > scanRecordHex.length()) {
                break;
            }
            String type = scanRecordHex.substring(2, 4);
            String content = scanRecordHex.substring(4, index * 2 + 2);
            if (type.toLowerCase(Locale.ROOT).startsWith("ff") && content.length() > 8) {
                nowBle = content.substring(content.length() - 8, content.length() - 6);
            }
            scanRecordHex = scanRecordHex.substring(index * 2 + 2);
        }
        FentevelLogUtil.d(TASK_NAME, "[Config] extractNowBle=" + nowBle);
        return nowBle;
    }

    // ===== 已有设备 BLE 连接通道（用于 sendDataToBleDevice）=====

    /**
     * 通过蓝牙连接设备
     *
     * @param wifiMac           设备的WiFi MAC地址
     * @param bleConnectListener 蓝牙连接回调
     */
    public void connectDeviceViaBLE(String wifiMac, BleConnectListener bleConnectListener) {
        // Checks run in order: MAC, Bluetooth power, an existing connection, then permissions.
        // Each failure returns after a single onConnectError.
        FentevelLogUtil.d(TASK_NAME, "要发现设备的 wifiMac=" + wifiMac);

        // 检查 wifiMac 是否有效
        if (TextUtils.isEmpty(wifiMac)) {
            if (bleConnectListener != null) {
                bleConnectListener.onConnectError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.INVALID_PARAMETER, ""));
            }
            return;
        }

        // 检查蓝牙是否开启
        if (!isBlueEnable()) {
            if (bleConnectListener != null) {
                bleConnectListener.onConnectError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.BLE_POWERED_OFF));
            }
            return;
        }

        // 检查设备是否已连接
        if (isDeviceConnected(wifiMac)) {
            // 设备已连接，直接返回
            BleDevice existingDevice = getConnectedDevice(wifiMac);
            // An existing connection becomes current as it stands. Notify, MTU and nowBle are not
            // set up again.
            FentevelLogUtil.d(TASK_NAME, "" + wifiMac);
            curBleDevice = existingDevice;
            if (bleConnectListener != null) {
                bleConnectListener.onConnectResult(existingDevice, true);
            }
            return;
        }

        // 检查蓝牙权限
        // Android 12+ (API 31+) 需要 BLUETOOTH_SCAN 和 BLUETOOTH_CONNECT 权限
        // Android 11 及以下版本需要 ACCESS_FINE_LOCATION 权限（用于蓝牙扫描）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Permission checks are skipped when no SDK config or context is available.
            if (FentevelSDK.getInstance().getConfig() != null &&
                    FentevelSDK.getInstance().getConfig().getContext() != null) {
                Context context = FentevelSDK.getInstance().getConfig().getContext();
                int scanPermission = context.checkSelfPermission(
                        android.Manifest.permission.BLUETOOTH_SCAN);
                int connectPermission = context.checkSelfPermission(
                        android.Manifest.permission.BLUETOOTH_CONNECT);

                if (scanPermission != android.content.pm.PackageManager.PERMISSION_GRANTED ||
                        connectPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    String errorMsg = "";
                    FentevelLogUtil.e(TASK_NAME, errorMsg);
                    if (bleConnectListener != null) {
                        bleConnectListener.onConnectError(FentevelErrorCode.createError(
                                FentevelErrorCode.ErrorCode.BLE_PERMISSION_DENIED, errorMsg));
                    }
                    return;
                }
            }
        } else {
            // Android 11 及以下版本，需要检查 ACCESS_FINE_LOCATION 权限（用于蓝牙扫描）
            if (FentevelSDK.getInstance().getConfig() != null &&
                    FentevelSDK.getInstance().getConfig().getContext() != null) {
                Context context = FentevelSDK.getInstance().getConfig().getContext();
                int locationPermission = context.checkSelfPermission(
                        android.Manifest.permission.ACCESS_FINE_LOCATION);

                if (locationPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    String errorMsg = "缺少位置权限：ACCESS_FINE_LOCATION（用于蓝牙扫描）";
                    FentevelLogUtil.e(TASK_NAME, errorMsg);
                    if (bleConnectListener != null) {
                        bleConnectListener.onConnectError(FentevelErrorCode.createError(
                                FentevelErrorCode.ErrorCode.BLE_PERMISSION_DENIED, errorMsg));
                    }
                    return;
                }
            }
        }

        // 使用 FentevelSDK 配置的蓝牙广播名称（如果有），否则使用默认值
        String[] bleBroadcastNames = getConfiguredBleBroadcastNames();

        // Same scan rule as the provisioning path: configured names, no auto-connect, 20 s
        // timeout.
        BleScanRuleConfig config = new BleScanRuleConfig.Builder()
                .setDeviceName(true, bleBroadcastNames)
                .setAutoConnect(false)
                .setScanTimeOut(20000)
                .build();

        initScanRule(config);

        // 用于标记是否已处理连接结果
        final boolean[] deviceFound = {false};
        // Prevents onScanFinished from reporting DEVICE_NOT_FOUND after a match or after a start
        // failure was already reported.
        final boolean[] scanFailureDelivered = {false};

        // 开始扫描，寻找匹配的设备
        scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                if (success) {
                    FentevelLogUtil.d(TASK_NAME, "开启扫描成功");
                } else {
                    FentevelLogUtil.d(TASK_NAME, "开启扫描失败,可能是蓝牙没开启或者权限没给。");
                    scanFailureDelivered[0] = true;
                    cancelScan();
                    if (bleConnectListener != null) {
                        bleConnectListener.onConnectError(FentevelErrorCode.createError(
                                FentevelErrorCode.ErrorCode.SCAN_DEVICE_START_ERROR));
                    }
                }
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
                // 检查蓝牙广播名称是否匹配 FentevelSDK 配置的名称
                if (!isFentevelBleDevice(bleDevice)) {
                    return;
                }

                ParsedAd ad = Utils.parseData(bleDevice.getScanRecord());
                // Any exception while handling this scan result is reported to the listener as
                // CONNECTION_UNKNOWN_ERROR.
                try {
                    if (ad == null || ad.getFf() == null || ad.getFf().length < 0x13) {
                        return;
                    }

                    byte[] ff = ad.getFf();

                    // ff 字段 13-18 字节是 wifi mac 地址
                    String scannedWifiMac = Utils.formatMac(Utils.getHexBinString(Utils.subByte(ff, 13, 6)));
                    if (TextUtils.isEmpty(scannedWifiMac)) {
                        return;
                    }
                    bleDevice.setWifiMac(scannedWifiMac);
                    bleDevice.setProtocolType(ad.getFf()[2] & 0xFF); // 缓存协议类型

                    // 找到目标设备，开始连接
                    if (wifiMac.toLowerCase(Locale.ROOT).equals(scannedWifiMac.toLowerCase(Locale.ROOT).replaceAll(":", ""))) {
                        deviceFound[0] = true;
                        cancelScan(); // 停止扫描
                        
                        // 标记数据通道是否已就绪
                        final boolean[] connectionReady = {false};
                        
                        // 开始连接
                        FentevelLogUtil.d(TASK_NAME, "设备已发现，开始尝试连接，name=" + bleDevice.getName() + ",mac=" + bleDevice.getMac() + ",wifiMac=" + bleDevice.getWifiMac());
                        // connectionReady is set only after notify succeeds. A disconnect before
                        // that is reported as a connect error, and one after it only as a
                        // disconnect event.
                        connect(bleDevice, new BleGattCallback() {
                            @Override
                            public void onStartConnect() {
                                FentevelLogUtil.d(TASK_NAME, "开始连接设备,wifiMac=" + wifiMac);
                            }

                            @Override
                            public void onConnectFail(BleDevice failedDevice, BleException exception) {
                                if (bleConnectListener != null) {
                                    bleConnectListener.onConnectError(FentevelErrorCode.createError(
                                            FentevelErrorCode.ErrorCode.BLE_CONNECTION_FAILED, exception != null ? exception.getDescription() : null));
                                }
                                FentevelLogUtil.d(TASK_NAME, "" + (exception != null ? exception.toString() : "null"));
                            }

                            @Override
                            public void onConnectSuccess(BleDevice connectedBleDevice, BluetoothGatt gatt, int status) {
                                FentevelLogUtil.d(TASK_NAME, "蓝牙设备连接成功,wifiMac=" + wifiMac);

                                String key = wifiMac.toLowerCase(Locale.ROOT).replaceAll(":", "");
                                // 把扫描得到的信息带到连接后的设备对象上
                                connectedBleDevice.setWifiMac(bleDevice.getWifiMac());
                                connectedBleDevice.setProtocolType(bleDevice.getProtocolType());
                                connectedBleDevice.setScanRecord(bleDevice.getScanRecord());
                                // The device becomes current at once. nowBle is then parsed from
                                // the scanned advertisement before notify opens, so the first
                                // notifications decrypt with the right key.
                                curBleDevice = connectedBleDevice;

                                // 开启 notify 之前，要先解析 nowBle
                                parseNowBle(bleDevice);

                                // 开启数据通道 Notify，成功后保存设备到连接池
                                openDirectNotify(connectedBleDevice, bleConnectListener, () -> {
                                    // Runs only after notify succeeds. The device is then mapped
                                    // and attached to its DeviceManager entry, so
                                    // isDeviceConnected returns true only for fully opened
                                    // connections.
                                    connectionReady[0] = true;
                                    connectedDevices.put(key, connectedBleDevice);
                                    if (DeviceManager.getInstance().getDeviceByMac(wifiMac) != null) {
                                        DeviceManager.getInstance().getDeviceByMac(wifiMac).setBleDevice(connectedBleDevice);
                                    }
                                });
                            }

                            @Override
                            public void onDisConnected(boolean isActiveDisConnected, BleDevice device,
                                                       BluetoothGatt gatt, int status) {
                                String key = wifiMac.toLowerCase(Locale.ROOT).replaceAll(":", "");
                                connectedDevices.remove(key);
                                // Compared by BLE MAC, not identity, so a disconnect clears
                                // curBleDevice when it is the same physical device.
                                if (curBleDevice != null && curBleDevice.getMac().equals(device.getMac())) {
                                    curBleDevice = null;
                                }
                                FentevelLogUtil.d(TASK_NAME, "设备断开连接,wifiMac=" + wifiMac);
                                if (DeviceManager.getInstance().getDeviceByMac(wifiMac) != null) {
                                    DeviceManager.getInstance().getDeviceByMac(wifiMac).setBleDevice(null);
                                }
                                // Clearing the ACK state lets a reconnect answer a new MTU
                                // request. A pending data write fails with the native status.
                                mtuAckState = 0;
                                configAckDoneCallback = null;
                                failDataWrite(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DISCONNECT_ERROR)
                                        .withNativeCode(status));
                                if (!connectionReady[0] && bleConnectListener != null) {
                                    bleConnectListener.onConnectError(
                                            FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DISCONNECT_ERROR)
                                                    .withNativeCode(status));
                                }
                                // 触发设备断开的全局事件
                                if (FentevelSDK.getInstance().getConfig() != null &&
                                        FentevelSDK.getInstance().getConfig().getFentevelListener() != null) {
                                    // The event string is the fixed prefix followed by the wifiMac
                                    // exactly as passed in.
                                    FentevelSDK.getInstance().getConfig().getFentevelListener().onEvent("GW_onBleDisconnected:"+wifiMac);
                                }
                            }
                        });
                    } else {
                        FentevelLogUtil.d(TASK_NAME, "发现了其他设备,wifiMac=" + bleDevice.getWifiMac());
                    }
                } catch (Exception e) {
                    FentevelLogUtil.e(TASK_NAME, "" + e.getMessage());
                    if (bleConnectListener != null) {
                        bleConnectListener.onConnectError(
                                FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.CONNECTION_UNKNOWN_ERROR, e.getMessage()));
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Reports DEVICE_NOT_FOUND only if no match was found and no start failure was
                // reported.
                FentevelLogUtil.d(TASK_NAME, "");
                // 如果扫描结束但没找到设备，也没有调用连接回调
                if (!deviceFound[0] && !scanFailureDelivered[0] && bleConnectListener != null) {
                    FentevelLogUtil.d(TASK_NAME, "扫描超时，未发现设备");
                    bleConnectListener.onConnectError(
                            FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_NOT_FOUND));
                }
            }
        });
    }

    /**
     * Requests the current mtu first, then opens the data notify whether or not the MTU request
     * succeeds. A failure lowers the settings to MIN_MTU.
     */
    private void openDirectNotify(BleDevice bleDevice, BleConnectListener bleConnectListener,
                                  Runnable onReady) {
        Runnable openNormalNotify = () -> bleNotify(bleDevice, SERVICE_UUID.toString(),
                NOTIFY_CHARACTERISTIC_UUID.toString(), new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        // onReady runs before the listener, so the device is already mapped when
                        // onConnectResult fires.
                        if (onReady != null) onReady.run();

                        if (bleConnectListener != null) {
                            bleConnectListener.onConnectResult(bleDevice, true);
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        if (bleConnectListener != null) {
                            bleConnectListener.onConnectError(
                                    FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.NOTIFY_ENABLE_FAILED,
                                            exception != null ? exception.getDescription() : null));
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        parseBLEData(data);
                    }
                });

        setMtu(bleDevice, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                FentevelLogUtil.e(TASK_NAME, "[Direct] 设置 MTU 失败，使用默认 MTU 开启 ee02 Notify");
                applyNegotiatedMtu(ProvisioningMtuPolicy.MIN_MTU, "");
                openNormalNotify.run();
            }

            @Override
            public void onMtuChanged(int mtuValue) {
                FentevelLogUtil.d(TASK_NAME, "" + mtuValue);
                applyNegotiatedMtu(mtuValue, "");
                openNormalNotify.run();
            }
        });
    }

    private void applyNegotiatedMtu(int negotiatedMtu, String logPrefix) {
        // mtu is normalized first, then dataLength and the ATT payload limit are derived from it.
        // The limit becomes the BleManager split size, so every sender follows one negotiated
        // value.
        mtu = ProvisioningMtuPolicy.normalizeMtu(negotiatedMtu);
        dataLength = ProvisioningMtuPolicy.legacyDataLength(mtu);
        int packetLimit = ProvisioningMtuPolicy.attPayloadLimit(mtu);
        setSplitWriteNum(packetLimit);
        FentevelLogUtil.d(TASK_NAME, "" + logPrefix
                + ",effectiveMtu=" + mtu
                + ",legacyDataLength=" + dataLength
                + ",attPayloadLimit=" + packetLimit);
    }

    /**
     * 获取配置的蓝牙广播名称
     * 如果GranwinSDK配置了蓝牙广播名称，则使用配置的值，否则使用默认值
     */
    private String[] getConfiguredBleBroadcastNames() {
        // Configured names win even when the list is empty. The two built-in names are used only
        // when no config or name list exists.
        FentevelSDK.FentevelConfig config = FentevelSDK.getInstance().getConfig();
        if (config != null && config.getBleBroadcastNames() != null) {
            return config.getBleBroadcastNames().toArray(new String[0]);
        }
        return new String[]{"fentevel", "smart-iot"};
    }
    
    /**
     * 判断是否为Granwin设备
     * 检查蓝牙广播名称是否包含配置的名称
     */
    private boolean isFentevelBleDevice(BleDevice bleDevice) {
        // A case-insensitive substring match against each non-empty configured name. Devices with
        // no name never match.
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getName())) return false;
        
        String deviceName = bleDevice.getName().toLowerCase(Locale.ROOT);
        String[] bleBroadcastNames = getConfiguredBleBroadcastNames();
        
        // 检查是否包含任何一个配置的蓝牙广播名称
        for (String bleBroadcastName : bleBroadcastNames) {
            if (!TextUtils.isEmpty(bleBroadcastName) && 
                deviceName.contains(bleBroadcastName.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * 解析接收到的蓝牙数据
     */
    private void parseBLEData(byte[] data) {
        // Framing matches handleConfigData: the 2-byte header is read and discarded, the rest is
        // appended as hex, and a packet shorter than attPayloadLimit(mtu) ends the message.
        if (data == null || data.length < 2) {
            return;
        }
        ReadBuffer readBuffer = new ReadBuffer(data, 0);
        readBuffer.readShort();

        String bleDataStringResult = "";
        if (data.length > 2) {
            bleDataStringResult = Utils.getHexBinString(Utils.subByte(data, 2, data.length - 2));
        }

        if ("".equals(bleDataStringResult)) {
            FentevelLogUtil.d(TASK_NAME, "收到脏数据，抛弃");
            return;
        }

        FentevelLogUtil.d(TASK_NAME, "" + (bleDataStringResult == null ? 0 : bleDataStringResult.length()));

        allBleDataStringResult = allBleDataStringResult + bleDataStringResult;

        // 收到未满 ATT 载荷的包视为最后一包，整体解密
        if (data.length == 2 || data.length < ProvisioningMtuPolicy.attPayloadLimit(mtu)) {
            FentevelLogUtil.d(TASK_NAME, "" + mtu + ",len=" + (allBleDataStringResult == null ? 0 : allBleDataStringResult.length()));

            try {
                // A failed decrypt leaves the raw hex in place. JSON parsing then fails, the catch
                // logs it, and the buffer is cleared at the end.
                allBleDataStringResult = Utils.xorDecrypt(allBleDataStringResult,
                        StandardCharsets.UTF_8, nowBle);
            } catch (Exception e1) {
                FentevelLogUtil.d(TASK_NAME, "" + e1.getMessage());
            }
            FentevelLogUtil.d(TASK_NAME, "解密成功，allBleDataStringResult=" + allBleDataStringResult);

            try {
                JSONObject jsonPayload = new JSONObject(allBleDataStringResult);
                // CID=30012：设备发起的 MTU 交换请求，需要回复 ACK
                int cid = jsonPayload.optInt("", -1);
                // An MTU request arriving on the data channel is answered on the config channel
                // through sendConfigAck. It is skipped only while an ACK is being sent.
                if (cid == FentevelConstants.ConfigNetworkCID.CONFIG_NETWORK_RECEIVE_MTU) {
                    if (mtuAckState == 1) {
                        FentevelLogUtil.d(TASK_NAME, "");
                        allBleDataStringResult = "";
                        return;
                    }
                    FentevelLogUtil.d(TASK_NAME, "" + allBleDataStringResult);
                    sendConfigAck(allBleDataStringResult);
                    allBleDataStringResult = "";
                    return;
                }else{
                    // Uses the current device's Wi-Fi MAC without colons, in its stored case, to
                    // find the device model.
                    String wifiMac = curBleDevice.getWifiMac().replaceAll(":", "");
                    GWDevice gwDevice = DeviceManager.getInstance().getDeviceByMac(wifiMac);
                    if(gwDevice == null){
                        FentevelLogUtil.d(TASK_NAME, "handleMessage error, DeviceManager找不到对应设备 ，mac" + wifiMac);
                        allBleDataStringResult = "";
                        return;
                    }
                    Map<String, Object> dataPoints = gwDevice.getDataPoints();
                    Map<String, Object> changeDataPoints = new HashMap<>(); // 变化的数据点
                    // A missing "data" object throws, and the catch below logs the error and drops
                    // the message.
                    JSONObject jsonData = jsonPayload.getJSONObject("data");
                    Iterator<String> keys = jsonData.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Each entry must be an object with a "value". For example,
                        // {"data":{"power":{"value":1}}} stores power=1 in the device's data
                        // points and reports {power=1} as changed.
                        JSONObject valueObject = jsonData.getJSONObject(key);
                        Object value = valueObject.opt("value");
                        dataPoints.put(key, value);
                        changeDataPoints.put(key, value);
                    }
                    FentevelLogUtil.d(TASK_NAME, "" + wifiMac + ",count=" + changeDataPoints.size());

                    if (FentevelSDK.getInstance().getConfig() != null &&
                            FentevelSDK.getInstance().getConfig().getFentevelListener() != null) {
                        FentevelSDK.getInstance().getConfig().getFentevelListener().onDataPointUpdate(gwDevice, changeDataPoints);
                    }
                }
            } catch (Exception e) {
                FentevelLogUtil.d(TASK_NAME, "" + e.toString());
            }

            // Cleared after every complete message, whether or not it parsed, so the next packet
            // starts a new message.
            allBleDataStringResult = "";
        }
    }

    /**
     * 从广播数据中解析蓝牙设备的 nowBle
     */
    private void parseNowBle(BleDevice bleDevice) {
        // Same walk as extractNowBle, but it writes the nowBle field directly. If no structure
        // matches, the previous key is kept, and empty hex ends the loop.
        String scanRecordHex = Utils.toHex(bleDevice.getScanRecord());

        for (int i = 0; i < bleDevice.getScanRecord().length && !scanRecordHex.isEmpty(); i++) {
            int index = Integer.parseInt(scanRecordHex.substring(0, 2), 16);
            if (index == 0 || (index * 2 + 2) > scanRecordHex.length()) {
                break;
            }
            ADStructBean adStruct = new ADStructBean(scanRecordHex.substring(0, 2),
                    scanRecordHex.substring(2, 4),
                    scanRecordHex.substring(4, index * 2 + 2));

            if (adStruct.getType().toLowerCase(Locale.ROOT).startsWith("ff") && adStruct.getContent().length() > 8) {
                nowBle = adStruct.getContent().substring(adStruct.getContent().length() - 8,
                        adStruct.getContent().length() - 6);
                FentevelLogUtil.d(TASK_NAME, "parseNowBle, nowBle=" + nowBle);
            }
            scanRecordHex = scanRecordHex.substring(index * 2 + 2);
        }
    }

    /**
     * 通过蓝牙发送数据到已连接的设备
     *
     * @param command 要发送的命令
     */
    public void sendDataToBleDevice(String command) {
        sendDataToBleDevice(command, null);
    }

    /**
     * 通过蓝牙发送数据到已连接的设备（带写入结果回调）。
     * @param callback 写入结果回调，可为 null
     */
    public void sendDataToBleDevice(String command, WriteResultCallback callback) {
        FentevelLogUtil.d(TASK_NAME, "sendDataToBleDevice,command=" + command);
        // Requires a current device that BleManager still reports as connected.
        if (curBleDevice == null || !BleManager.getInstance().isConnected(curBleDevice)) {
            if (callback != null) callback.onFailed(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DISCONNECT_ERROR));
            return;
        }
        // Only sends with a non-null callback are tracked, so a send without a callback is never
        // rejected as a conflict and never blocks later sends.
        if (dataWriteCallback != null) {
            if (callback != null) callback.onFailed(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.OPERATION_CONFLICT));
            return;
        }
        dataWriteCallback = callback;
        if (callback != null) {
            // The 15 s timer ends the pending callback with DATA_POINT_ACK_TIMEOUT if the writes
            // have not completed by then.
            dataWriteTimeoutRunnable = () -> failDataWrite(FentevelErrorCode.createError(
                    FentevelErrorCode.ErrorCode.DATA_POINT_ACK_TIMEOUT)
                    .withDetail("timeoutMs", DATA_WRITE_TIMEOUT_MS));
            mainHandler.postDelayed(dataWriteTimeoutRunnable, DATA_WRITE_TIMEOUT_MS);
        }

        // XOR 加密（nowBle 作为密钥）→ hex 转 bytes → 分包写入数据通道
        String encryptResult = Utils.xorEncrypt(command, StandardCharsets.UTF_8, nowBle);
        FentevelLogUtil.d(TASK_NAME, "" + nowBle+",encryptResult="+encryptResult);
        // The XOR result is hex text. Its lower-case bytes go to sendData, which splits them by
        // the current dataLength.
        bleData = Utils.toBytes(encryptResult.toLowerCase(Locale.ROOT));
        sendData();
    }

    /**
     * 发送蓝牙数据（分包）
     */
    private void sendData() {
        isSendEmpty = false;
        this.bleWriteFail = false;
        bleDataList = new ArrayList<>();
        // For example, with dataLength 18, 40 bytes give chunks of 18, 18 and 4. 36 bytes give 18
        // and 18 followed by an end packet indexed 3.
        int allPackageNum = bleData.length % dataLength == 0 ? bleData.length / dataLength : bleData.length / dataLength + 1;
        for (int i = 0; i < allPackageNum; i++) {
            bleDataList.add(Utils.subByte(bleData, i * dataLength,
                    bleData.length >= (i * dataLength + dataLength) ? dataLength : (bleData.length - i * dataLength)));
        }

        // One random byte in 0..254 heads every packet of this message.
        dataRandom = new Random().nextInt(255);
        sendIndex = 0;
        sendNum = bleDataList.size();
        sendSubData(bleDataList);
    }

    /**
     * 递归发送蓝牙子数据包
     */
    public void sendSubData(List<byte[]> dataList) {
        // Reads the bleDataList field inside the callback, which is the same list sendData passed
        // in. Each success removes the head and recurses until the list is empty.
        if (dataList.size() > 0) {
            WriteBuffer writeBuffer = new WriteBuffer(dataList.get(0).length + 2);
            writeBuffer.writeByte(dataRandom);
            sendIndex += 1;
            writeBuffer.writeByte(sendIndex);
            writeBuffer.writeBytes(dataList.get(0));

            FentevelLogUtil.d(TASK_NAME, "[ee03] sendSubData,idx=" + sendIndex + "/" + sendNum
                    + ",data=" + Utils.getHexBinString(writeBuffer.array()));

            write(curBleDevice, String.valueOf(SERVICE_UUID), String.valueOf(WRITE_CHARACTERISTIC_UUID),
                    writeBuffer.array(), false, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            FentevelLogUtil.d(TASK_NAME, "[ee03] onWriteSuccess,idx=" + sendIndex + "/" + sendNum);
                            // The need for an end packet is checked before the last full-length
                            // chunk is removed.
                            if (bleDataList.size() == 1 && bleDataList.get(0).length == dataLength) {
                                isSendEmpty = true;
                            }
                            bleDataList.remove(0);
                            sendSubData(bleDataList);
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            FentevelLogUtil.e(TASK_NAME, "" + exception.getDescription());
                            failDataWrite(exception.getDescription());
                        }
                    });

        } else if (isSendEmpty) {
            WriteBuffer writeBuffer = new WriteBuffer(2);
            writeBuffer.writeByte(dataRandom);
            writeBuffer.writeByte(sendNum + 1);

            FentevelLogUtil.d(TASK_NAME, "[ee03] sendSubData end,len=" + writeBuffer.array().length);

            write(curBleDevice, String.valueOf(SERVICE_UUID), String.valueOf(WRITE_CHARACTERISTIC_UUID),
                    writeBuffer.array(), false, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            FentevelLogUtil.d(TASK_NAME, "");
                            completeDataWrite();
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            FentevelLogUtil.e(TASK_NAME, "" + exception.getDescription());
                            failDataWrite(exception.getDescription());
                        }
                    });
        } else {
            completeDataWrite();
        }
    }

    /**
     * Cancels the timeout and clears the callback before invoking it, so the caller can start the
     * next send from within onComplete.
     */
    private void completeDataWrite() {
        cancelDataWriteTimeout();
        WriteResultCallback callback = dataWriteCallback;
        dataWriteCallback = null;
        if (callback != null) {
            callback.onComplete();
        }
    }

    private void failDataWrite(String nativeMessage) {
        failDataWrite(FentevelErrorCode.createError(
                FentevelErrorCode.ErrorCode.DATA_POINT_BLE_WRITE_FAILED, nativeMessage));
    }

    /**
     * Does nothing beyond cancelling the timer when no write is pending, which lets disconnect
     * handlers call it unconditionally.
     */
    private void failDataWrite(FentevelErrorCode error) {
        cancelDataWriteTimeout();
        WriteResultCallback callback = dataWriteCallback;
        dataWriteCallback = null;
        if (callback != null) callback.onFailed(error);
    }

    private void cancelDataWriteTimeout() {
        if (dataWriteTimeoutRunnable != null) {
            mainHandler.removeCallbacks(dataWriteTimeoutRunnable);
            dataWriteTimeoutRunnable = null;
        }
    }

    /**
     * 判断蓝牙是否开启
     */
    public boolean isBlueEnable() {
        return BleManager.getInstance().isBlueEnable();
    }

    /**
     * 初始化蓝牙扫描规则
     */
    public void initScanRule(BleScanRuleConfig scanRuleConfig) {
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * 开始蓝牙扫描
     */
    public void scan(BleScanCallback callback) {
        BleManager.getInstance().scan(callback);
    }

    /**
     * 取消扫描
     */
    public void cancelScan() {
        BleManager.getInstance().cancelScan();
    }

    /**
     * 连接蓝牙设备
     */
    public void connect(String mac, BleGattCallback callback) {
        BleManager.getInstance().connect(mac, callback);
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        BleManager.getInstance().connect(bleDevice, callback);
    }

    /**
     * 断开所有连接。
     * <p>未完成的数据写入回调以断开错误结束，并清空配网状态。
     */
    public synchronized void disconnectAllDevice() {
        // The pending write fails before the links drop. The map, the current device and the
        // shared state are then cleared under the instance lock.
        failDataWrite(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DISCONNECT_ERROR));
        BleManager.getInstance().disconnectAllDevice();
        connectedDevices.clear();
        curBleDevice = null;
        resetConfigStateLocked();
    }

    /**
     * 设置 MTU
     */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        // The result comes back in the callback. Callers here pass it to applyNegotiatedMtu so
        // dataLength and the split size follow.
        BleManager.getInstance().setMtu(bleDevice, mtu, callback);
    }

    /**
     * 设置分包写入的字节数
     *
     * @param num 每包字节数
     */
    public void setSplitWriteNum(int num) {
        // Receives the ATT payload limit computed by applyNegotiatedMtu.
        BleManager.getInstance().setSplitWriteNum(num);
    }

    /**
     * 开启蓝牙通知
     */
    public void bleNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                          BleNotifyCallback callback) {
        BleManager.getInstance().notify(bleDevice, serviceUuid, characteristicUuid, callback);
    }

    /**
     * 通过蓝牙写入数据。
     * @param useSplitWriteOneByOne 是否由底层分包写入
     */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      boolean useSplitWriteOneByOne, BleWriteCallback callback) {
        // Every caller here passes false for useSplitWriteOneByOne, because each packet is already
        // framed and sized by its sender.
        BleManager.getInstance().write(bleDevice, serviceUuid, characteristicUuid, data,
                useSplitWriteOneByOne, callback);
    }

}

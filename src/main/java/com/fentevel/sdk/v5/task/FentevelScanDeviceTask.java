/*
 * Runs one Bluetooth LE scan for devices whose product PID is in the user's product list, and
 * reports each device that still needs Wi-Fi setup to a listener. onStart builds the PID list and
 * starts the scan. Each advertisement is filtered by broadcast name and PID, and its client status
 * byte is held for a 250 ms window keyed by Wi-Fi MAC; the last status seen in that window decides
 * whether the device is reported. Window state lives in two maps guarded by scanDecisionLock. A
 * static generation counter lets a newer scan, or invalidatePendingScanResults, silence an older
 * scan's callbacks. The terminal flag makes the task end through onComplete or onError at most
 * once, and completion waits until the scan has finished and no window is still open.
 */
package com.fentevel.sdk.v5.task;

import android.os.Handler;
import android.os.Looper;

import com.fentevel.sdk.core.ble.callback.BleScanCallback;
import com.fentevel.sdk.core.ble.data.BleDevice;
import com.fentevel.sdk.core.ble.scan.BleScanRuleConfig;
import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.core.utils.Utils;
import com.fentevel.sdk.v5.FentevelSDK;
import com.fentevel.sdk.v5.listener.FentevelScanDeviceListener;
import com.fentevel.sdk.v5.manager.BleDeviceManager;
import com.fentevel.sdk.v5.manager.UserManager;
import com.fentevel.sdk.v5.model.ParsedAd;
import com.fentevel.sdk.v5.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 扫描设备的任务
 */
public class FentevelScanDeviceTask extends Task<Void> {
    
    private final String TASK_NAME = "FentevelScanDeviceTask";
    /**
     * Index of the client status byte inside the manufacturer data (ff); onLeScan only parses
     * records longer than this, so ff must hold at least 20 bytes.
     */
    private static final int CLIENT_STATUS_OFFSET = 19;
    /**
     * Client status bit meaning Wi-Fi is not configured: 0x03 has it (0x03 & 0x02 == 0x02) and
     * opens a window, while 0x01 does not and is recorded as decided at once.
     */
    private static final int WIFI_NOT_CONFIGURED_MASK = 0x02;
    /**
     * Length of the window in which later advertisements for the same MAC can replace the first
     * status before the decision is made.
     */
    private static final long SCAN_STATUS_SETTLE_MS = 250;
    /**
     * Shared by every task instance; each onStart takes the next value, so only the most recently
     * started scan passes isDecisionWindowActive and older scans' pending work is dropped.
     */
    private static final AtomicLong ACTIVE_SCAN_GENERATION = new AtomicLong(0);
    
    private long totalTimeout;
    private long retryInterval;
    private FentevelScanDeviceListener scanDeviceListener;
    private List<String> pIds;
    private long startTime;

    /**
     * Set when the scan reports finished while windows may still be open, so completion waits for
     * the last window to settle; read and written under scanDecisionLock.
     */
    private boolean scanFinished;
    /**
     * Generation this task claimed in onStart, compared with ACTIVE_SCAN_GENERATION to tell
     * whether this task's scan is still the current one.
     */
    private long scanGeneration;
    /**
     * Set by the first of onComplete or onError so later calls to either are ignored; it also
     * closes all decision windows.
     */
    private boolean terminal;
    /**
     * Delayed settle callbacks are posted here, so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object scanDecisionLock = new Object();
    /**
     * Open windows keyed by normalized Wi-Fi MAC; an entry exists only from the first unconfigured
     * advertisement until its settle.
     */
    private final Map<String, PendingScanDecision> pendingScanDecisions = new HashMap<>();
    /**
     * Last status acted on per MAC, so repeated advertisements with the same status neither reopen
     * a window nor report the device again, while a changed status starts a new decision.
     */
    private final Map<String, Integer> decidedScanStatuses = new HashMap<>();

    /**
     * One open window: keeps the first status and start time for logging, and overwrites device
     * and status with each later advertisement so the settle step sees the newest values.
     */
    private static final class PendingScanDecision {
        BleDevice latestDevice;
        int latestStatus;
        final int firstStatus;
        final long startedAt;

        PendingScanDecision(BleDevice firstDevice, int firstStatus) {
            this.latestDevice = firstDevice;
            this.latestStatus = firstStatus;
            this.firstStatus = firstStatus;
            this.startedAt = System.currentTimeMillis();
        }
    }
    
    /**
     * Defaults are 90000 ms total scan time and 3000 ms retry interval; the listener may stay
     * null, and every callback checks for that.
     */
    public static class Builder {
        private long totalTimeout = 90000;
        private long retryInterval = 3000;
        private FentevelScanDeviceListener scanDeviceListener;
        
        public Builder setTotalTimeout(long totalTimeout) {
            this.totalTimeout = totalTimeout;
            return this;
        }
        
        public Builder setRetryInterval(long retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }
        
        public Builder setScanDeviceListener(FentevelScanDeviceListener scanDeviceListener) {
            this.scanDeviceListener = scanDeviceListener;
            return this;
        }
        
        public FentevelScanDeviceTask build() {
            return new FentevelScanDeviceTask(this);
        }
    }
    
    private FentevelScanDeviceTask(Builder builder) {
        this.totalTimeout = builder.totalTimeout;
        this.retryInterval = builder.retryInterval;
        this.scanDeviceListener = builder.scanDeviceListener;
    }
    
    /**
     * Resets per-run state first so a reused task starts with no terminal flag and empty maps, and
     * claims a new generation, which makes any older scan's pending windows stale. Fails with
     * SCAN_DEVICE_START_ERROR when the product list is empty or yields no usable PID.
     */
    @Override
    public void onStart() {
        FentevelLogUtil.d(TASK_NAME, "onStart called");
        terminal = false;
        scanFinished = false;
        scanGeneration = ACTIVE_SCAN_GENERATION.incrementAndGet();
        clearScanDecisions();
        // 从用户管理器获取产品列表
        List<Product> products = UserManager.getInstance().getProductList();
        if (products == null || products.isEmpty()) {
            FentevelLogUtil.e(TASK_NAME, "产品列表为空，无法扫描");
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.SCAN_DEVICE_START_ERROR));
            return;
        }
        
        // 从产品列表中提取 PID（取四位码）
        pIds = new ArrayList<>();
        // PID choice per product: a non-empty pidHex, else the numeric pid as four zero-padded
        // decimal digits (42 gives "0042"), else productId; a product with none of these is
        // skipped.
        for (Product product : products) {
            String pid = null;
            // 优先使用 getPidHex()
            if (product.getPidHex() != null && !product.getPidHex().isEmpty()) {
                pid = product.getPidHex();
            } else if (product.getPid() != 0) {
                // 如果 pidHex 为空，使用 pid 转换为 4 位十进制字符串
                pid = String.format("%04d", product.getPid());
            } else if (product.getProductId() != null) {
                // 兜底使用 productId
                pid = product.getProductId();
            }
            if (pid != null && !pid.isEmpty()) {
                pIds.add(pid);
                FentevelLogUtil.d(TASK_NAME, "产品: " + product.getProductName() + ", PID=" + pid);
            }
        }
        
        if (pIds.isEmpty()) {
            FentevelLogUtil.e(TASK_NAME, "产品列表中没有有效的 PID");
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.SCAN_DEVICE_START_ERROR));
            return;
        }
        
        FentevelLogUtil.d(TASK_NAME, "扫描 PID 列表: " + pIds + ", 共 " + pIds.size() + " 个产品");
        
        if (scanDeviceListener != null) {
            FentevelLogUtil.d(TASK_NAME, "calling scanDeviceListener.onStart()");
            scanDeviceListener.onStart();
        } else {
            FentevelLogUtil.d(TASK_NAME, "scanDeviceListener is null");
        }
        
        startTime = System.currentTimeMillis();
        scanForDevices();
    }
    
    /**
     * The synchronized check-and-set lets only the first terminal call proceed, whichever of
     * onComplete or onError comes first; the maps are then cleared without advancing the
     * generation.
     */
    @Override
    public void onComplete(Void value) {
        synchronized (this) {
            if (terminal) {
                return;
            }
            terminal = true;
        }
        clearScanDecisions();
        if (scanDeviceListener != null) {
            scanDeviceListener.onComplete(value);
        }
    }

    /**
     * Unlike onComplete, this also advances the shared generation while this task still owns it
     * and cancels the manager's scan, so this run's queued settle callbacks return early.
     */
    @Override
    public void onError(FentevelErrorCode errorCode) {
        synchronized (this) {
            if (terminal) {
                return;
            }
            terminal = true;
        }
        invalidateOwnDecisionWindows();
        BleDeviceManager.getInstance().cancelScan();
        if (scanDeviceListener != null) {
            scanDeviceListener.onError(errorCode);
        }
    }
    
    /**
     * Any exception thrown while starting is reported as SCAN_DEVICE_ERROR; exceptions raised
     * later inside scan callbacks are not caught here.
     */
    @Override
    public void executeTask() {
        try {
            onStart();
        } catch (Exception e) {
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.SCAN_DEVICE_ERROR));
        }
    }
    
    /**
     * Checks Bluetooth power, then installs a rule with no auto-connect, totalTimeout as the scan
     * timeout and the configured names as the device-name filter, and starts the scan on the
     * shared BleDeviceManager.
     */
    private void scanForDevices() {
        FentevelLogUtil.d(TASK_NAME, "scanForDevices called");
        boolean blueEnable = BleDeviceManager.getInstance().isBlueEnable();
        FentevelLogUtil.d(TASK_NAME, "isBlueEnable=" + blueEnable);
        if (!blueEnable) {
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.BLE_POWERED_OFF));
            return;
        }
        
        // Read once, so the name check in onLeScan uses the same list as the rule installed below.
        final String[] bleBroadcastNames = getConfiguredBleBroadcastNames();
        
        BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder()
                .setAutoConnect(false)
                .setScanTimeOut(totalTimeout)
                .setDeviceName(true, bleBroadcastNames)
                .build();
        
        BleDeviceManager.getInstance().initScanRule(scanRule);
        
        FentevelLogUtil.d(TASK_NAME, "starting scan via BleDeviceManager");
        BleDeviceManager.getInstance().scan(new BleScanCallback() {
            
            @Override
            public void onScanStarted(boolean success) {
                if (success) {
                    FentevelLogUtil.d(TASK_NAME, "开启扫描成功");
                } else {
                    FentevelLogUtil.d(TASK_NAME, "开启扫描失败,可能是蓝牙没开启或者权限没给。");
                    // A failed start goes through onError, which also cancels the scan and reports
                    // the error to the listener.
                    FentevelScanDeviceTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.SCAN_DEVICE_START_ERROR));
                }
            }
            
            @Override
            public void onScanning(BleDevice result) {
                
            }
            
            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
                // Advertisements without a name are dropped before any parsing.
                if (bleDevice == null || bleDevice.getName() == null) {
                    return;
                }

                String deviceName = bleDevice.getName();
                // Names are checked again here with a case-insensitive substring match against the
                // same list.
                if (!matchesBroadcastName(deviceName, bleBroadcastNames)) {
                    return;
                }
                
                // 解析广播数据
                ParsedAd parsedAd = Utils.parseData(bleDevice.getScanRecord());
                try {
                    if (parsedAd != null) {
                        byte[] ff = parsedAd.getFf();
                        // Needs more than CLIENT_STATUS_OFFSET bytes so every index read below,
                        // the highest being 19, is in range; shorter records are ignored silently.
                        if (ff != null && ff.length > CLIENT_STATUS_OFFSET) {
                        // Masking with 0xFF keeps the value in 0..255 instead of a negative byte.
                        int protocolType = ff[2] & 0xFF;
                        String pid = Utils.getHexBinString(Utils.subByte(ff, 3, 2)); // 取 android FF 第3、4字节为 pid
                        String mac = Utils.getHexBinString(Utils.subByte(ff, 13, 6)); // 取 android FF 第13-18字节为 mac
                        mac = Utils.formatMac(mac); // 格式化 mac
                        // Masked so the status is 0..255, which keeps the bit test and the hex
                        // logging consistent.
                        int clientStatus = ff[CLIENT_STATUS_OFFSET] & 0xFF;
                        
                        // 保存解析的数据到设备
                        bleDevice.setWifiMac(mac);
                        bleDevice.setPid(pid);
                        bleDevice.setProtocolType(protocolType);
                        
                        // PID 匹配
                        if (pIds.contains(pid)) {
                            // Only devices whose PID string exactly equals one built in onStart
                            // reach the decision step.
                            queueScanDecision(bleDevice, clientStatus);
                        }
                    }
                    }
                } catch (Exception e) {
                    // A parse failure drops only this advertisement; the scan keeps running.
                    FentevelLogUtil.e(TASK_NAME, "解析设备广播数据异常: " + e.getMessage());
                }
            }
            
            // If this task no longer owns the window (terminal or superseded), it completes right
            // away; otherwise it marks the scan finished and completes only when no window is
            // pending, and open windows run the completion check themselves when they settle.
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                FentevelLogUtil.d(TASK_NAME, "扫描完成，已超时");
                if (!isDecisionWindowActive()) {
                    clearScanDecisions();
                    FentevelScanDeviceTask.this.onComplete(null);
                    return;
                }
                synchronized (scanDecisionLock) {
                    scanFinished = true;
                }
                completeIfScanFinishedAndNoPendingDecision();
            }
        });
    }

    /**
     * Advances the shared generation without touching any task's maps, so every running scan
     * ignores its open windows and later advertisements; such a task still completes when its scan
     * finishes.
     */
    public static void invalidatePendingScanResults() {
        ACTIVE_SCAN_GENERATION.incrementAndGet();
    }

    private void queueScanDecision(BleDevice bleDevice, int clientStatus) {
        String wifiMac = normalizeWifiMac(bleDevice.getWifiMac());
        // An empty result means no usable MAC, so the device cannot be keyed and is skipped.
        if (wifiMac.isEmpty()) {
            FentevelLogUtil.d(TASK_NAME, "Wi-Fi MAC为空，跳过250ms状态确认");
            return;
        }

        PendingScanDecision pendingDecision;
        synchronized (scanDecisionLock) {
            if (!isDecisionWindowActive()) {
                return;
            }

            // A repeat advertisement inside an open window only replaces device and status; the
            // settle step acts on the newest values, so a device that becomes configured within
            // 250 ms is not reported.
            PendingScanDecision existingDecision = pendingScanDecisions.get(wifiMac);
            if (existingDecision != null) {
                int previousStatus = existingDecision.latestStatus;
                existingDecision.latestDevice = bleDevice;
                existingDecision.latestStatus = clientStatus;
                if (previousStatus != clientStatus) {
                    FentevelLogUtil.d(TASK_NAME, "250ms窗口内状态变化，wifiMac=" + wifiMac
                            + ",from=0x" + String.format("%02X", previousStatus)
                            + ",to=0x" + String.format("%02X", clientStatus));
                }
                return;
            }

            // Same status as last decided means nothing changed since this device was last
            // handled.
            Integer decidedStatus = decidedScanStatuses.get(wifiMac);
            if (decidedStatus != null && decidedStatus == clientStatus) {
                return;
            }

            boolean wifiNotConfigured = (clientStatus & WIFI_NOT_CONFIGURED_MASK) == WIFI_NOT_CONFIGURED_MASK;
            if (!wifiNotConfigured) {
                // A configured status is stored as decided, so if the device later advertises
                // unconfigured again a new window opens.
                decidedScanStatuses.put(wifiMac, clientStatus);
                FentevelLogUtil.d(TASK_NAME, "设备广播已是配网状态，不开启250ms窗口，wifiMac=" + wifiMac
                        + ",clientStatus=0x" + String.format("%02X", clientStatus));
                return;
            }

            pendingDecision = new PendingScanDecision(bleDevice, clientStatus);
            pendingScanDecisions.put(wifiMac, pendingDecision);
            FentevelLogUtil.d(TASK_NAME, "开始250ms广播状态确认，wifiMac=" + wifiMac
                    + ",clientStatus=0x" + String.format("%02X", clientStatus));
        }

        PendingScanDecision scheduledDecision = pendingDecision;
        // Posted outside the lock; the runnable keeps the exact entry it was scheduled for, and
        // the identity check in settleScanDecision makes it do nothing if that entry was cleared
        // or replaced.
        mainHandler.postDelayed(() -> settleScanDecision(wifiMac, scheduledDecision, "250ms到期"), SCAN_STATUS_SETTLE_MS);
    }

    /**
     * Runs on the main thread. Under the lock it removes the entry and records its latest status
     * as decided, then reports outside the lock only if the latest status still has the
     * not-configured bit; first 0x02 then 0x00 within the window gives no callback. Both paths end
     * with the completion check, so a finished scan completes once the last window closes.
     */
    private void settleScanDecision(String wifiMac, PendingScanDecision scheduledDecision, String reason) {
        BleDevice latestDevice;
        int latestStatus;
        boolean wifiNotConfigured;
        synchronized (scanDecisionLock) {
            if (!isDecisionWindowActive()) {
                // A superseded window still closes, so a scan that has already finished completes
                // once its last window is gone.
                pendingScanDecisions.remove(wifiMac, scheduledDecision);
                completeIfScanFinishedAndNoPendingDecision();
                return;
            }
            PendingScanDecision currentDecision = pendingScanDecisions.get(wifiMac);
            if (currentDecision != scheduledDecision) {
                return;
            }
            pendingScanDecisions.remove(wifiMac);
            latestDevice = currentDecision.latestDevice;
            latestStatus = currentDecision.latestStatus;
            decidedScanStatuses.put(wifiMac, latestStatus);
            wifiNotConfigured = (latestStatus & WIFI_NOT_CONFIGURED_MASK) == WIFI_NOT_CONFIGURED_MASK;
        }

        // Math.max keeps elapsed non-negative if the wall clock stepped backwards.
        long elapsed = Math.max(0, System.currentTimeMillis() - scheduledDecision.startedAt);
        if (!wifiNotConfigured) {
            FentevelLogUtil.d(TASK_NAME, "广播状态确认后设备已配网，跳过，wifiMac=" + wifiMac
                    + ",firstStatus=0x" + String.format("%02X", scheduledDecision.firstStatus)
                    + ",latestStatus=0x" + String.format("%02X", latestStatus)
                    + ",reason=" + reason + ",elapsed=" + elapsed + "ms");
            completeIfScanFinishedAndNoPendingDecision();
            return;
        }

        if (scanDeviceListener != null && latestDevice != null) {
            FentevelLogUtil.d(TASK_NAME, "广播状态确认完成，回调设备，wifiMac=" + wifiMac
                    + ",clientStatus=0x" + String.format("%02X", latestStatus)
                    + ",reason=" + reason + ",elapsed=" + elapsed + "ms");
            scanDeviceListener.onScanResult(latestDevice);
        }
        completeIfScanFinishedAndNoPendingDecision();
    }

    /**
     * Completes only when the scan has reported finished and no window is open; onComplete's
     * terminal guard absorbs a second call from a settle that races with it.
     */
    private void completeIfScanFinishedAndNoPendingDecision() {
        boolean shouldComplete;
        synchronized (scanDecisionLock) {
            shouldComplete = scanFinished && pendingScanDecisions.isEmpty();
        }
        if (shouldComplete) {
            onComplete(null);
        }
    }

    private void clearScanDecisions() {
        synchronized (scanDecisionLock) {
            pendingScanDecisions.clear();
            decidedScanStatuses.clear();
        }
    }

    /**
     * Advances the shared generation only if this task still owns it, so an error in an older task
     * does not invalidate a newer scan's windows.
     */
    private void invalidateOwnDecisionWindows() {
        if (ACTIVE_SCAN_GENERATION.get() == scanGeneration) {
            ACTIVE_SCAN_GENERATION.incrementAndGet();
        }
        clearScanDecisions();
    }

    /**
     * True only while this task has not ended and no newer scan or invalidation has advanced the
     * generation.
     */
    private boolean isDecisionWindowActive() {
        return !terminal && ACTIVE_SCAN_GENERATION.get() == scanGeneration;
    }

    /**
     * Null becomes empty, which queueScanDecision treats as no MAC; "aa:bb-cc" becomes "AABBCC",
     * so one MAC written in different formats shares one map key.
     */
    private String normalizeWifiMac(String wifiMac) {
        if (wifiMac == null) {
            return "";
        }
        return wifiMac.replace(":", "").replace("-", "").trim().toUpperCase(Locale.ROOT);
    }

    /**
     * The configured list is used whenever present, even if it is empty; otherwise the two
     * built-in names apply.
     */
    private String[] getConfiguredBleBroadcastNames() {
        FentevelSDK.FentevelConfig config = FentevelSDK.getInstance().getConfig();
        if (config != null && config.getBleBroadcastNames() != null) {
            return config.getBleBroadcastNames().toArray(new String[0]);
        }
        return new String[]{"fentevel", "smart-iot"};
    }

    /**
     * Case-insensitive substring match, so "Fentevel_A1" matches "fentevel"; null entries are
     * skipped and an empty list matches nothing.
     */
    private boolean matchesBroadcastName(String deviceName, String[] supportedNames) {
        if (deviceName == null || supportedNames == null) {
            return false;
        }
        String normalizedName = deviceName.toLowerCase(Locale.ROOT);
        for (String supportedName : supportedNames) {
            if (supportedName != null && normalizedName.contains(supportedName.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}

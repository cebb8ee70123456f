/*
 * Runs one add-device job in one of two modes. It either binds a device on the cloud directly, or
 * provisions it over BLE with Wi-Fi credentials and a cloud certificate, waits for the device to
 * report that it is online, and then polls the bind API. Control moves through asynchronous
 * callbacks from BleDeviceManager and HttpManage, with timeouts and retries on a private
 * single-thread scheduler. Volatile flags shared across those threads, set through synchronized
 * compare-and-set helpers, let only the first result of each phase count, so onComplete or onError
 * fires once. Either terminal callback resets the BLE session, cancels the timers and shuts the
 * scheduler down.
 */
package com.fentevel.sdk.v5.task;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.fentevel.sdk.core.ble.data.BleDevice;
import com.fentevel.sdk.core.ble.provisioning.ProvisioningResultPolicy;
import com.fentevel.sdk.core.ble.provisioning.ProvisioningTimeZoneMapper;
import com.fentevel.sdk.core.ble.provisioning.ProvisioningV51Payload;
import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.restful.api.request.HttpManage;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.v5.FentevelSDK;
import com.fentevel.sdk.v5.constant.FentevelConstants;
import com.fentevel.sdk.v5.listener.FentevelTaskListener;
import com.fentevel.sdk.v5.manager.BleDeviceManager;
import com.fentevel.sdk.v5.manager.UserManager;
import com.fentevel.sdk.v5.model.BaseHttpResponse;
import com.fentevel.sdk.v5.model.DeviceCerResult;
import com.fentevel.sdk.v5.model.GWDevice;
import com.fentevel.sdk.v5.model.FentevelProvisioningStage;
import com.fentevel.sdk.v5.model.Product;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;

import org.json.JSONObject;

/**
 * 绑定设备任务：配网并绑定设备
 */
public class FentevelAddDeviceTask extends Task<GWDevice> {
    /**
     * Log tag passed to every FentevelLogUtil call in this class.
     */
    private final String TASK_NAME = "FentevelAddDeviceTask";
    /**
     * Null when skipConfigNetwork is set, so every use is null-checked. Otherwise it receives the
     * start, stage, bind-attempt and final complete or fail events.
     */
    private final FentevelProvisioningProgressReporter progressReporter;


    private String timezone;
    private String password;
    private String ssid;
    private FentevelTaskListener<GWDevice> listener;
    private boolean skipConfigNetwork;
    /**
     * Replaced by the value the config connection reports in onReady; the initial value holds only
     * until then.
     */
    private String nowBle = FentevelConstants.Ble.DEFAULT_ENCRYPTION_KEY;
    private String productKey;
    private String mac;
    /**
     * When false, an online report completes the job with a GWDevice that holds only the mac, and
     * the bind API is not polled.
     */
    private boolean needBind;  // 是否需要绑定到用户


    // 绑定重试的最大次数和间隔
    private static final int BIND_MAX_RETRY = 30;
    /**
     * With 30 attempts and 3 s between them, a device that never binds fails after 29 waits,
     * roughly 87 s plus the time of the requests.
     */
    private static final long BIND_RETRY_DELAY_MS = 3000;
    // 等待设备上报配网结果的最长时间。
    private static final long CONFIG_RESULT_TIMEOUT_MS = 90_000;

    // 构造时解析参数并初始化进度上报器（跳过配网时不上报进度）。
    private FentevelAddDeviceTask(Builder builder) {
        // Copies the Builder values unchanged and checks nothing, so an empty productKey, mac or
        // ssid only surfaces as INVALID_PARAMETER once executeTask runs.
        this.timezone = builder.timezone;
        this.password = builder.password;
        this.ssid = builder.ssid;
        this.listener = builder.listener;
        this.skipConfigNetwork = builder.skipConfigNetwork;
        this.productKey = builder.productKey;
        this.mac = builder.mac;
        this.needBind = builder.needBind;  // 保存参数

        // FentevelSDK.config() may be null; the reporter then gets a null channel instead of
        // construction failing.
        String channel = FentevelSDK.config() != null
                ? FentevelSDK.config().getMqttPlatform()
                : null;
        // The protocol type is passed as a method reference, so each read asks BleDeviceManager
        // for the currently connected device instead of using a value fixed at construction.
        this.progressReporter = skipConfigNetwork ? null : new FentevelProvisioningProgressReporter(
                mac,
                productKey,
                channel,
                this::currentProvisioningProtocolType);
    }

    @Override
    public void onStart() {
        // Only forwards to the listener. executeTask calls it before the parameter checks, so a
        // listener sees onStart even for a job that then fails validation.
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onComplete(GWDevice device) {
        // markTerminal lets only the first onComplete or onError through. A later success or
        // failure from a racing callback or timer returns here without reaching the listener.
        if (!markTerminal()) {
            return;
        }
        if (progressReporter != null) {
            progressReporter.complete();
        }
        // Cleanup runs before the listener is told, so the BLE config session is already reset
        // when the caller reacts. The scheduler is shut down last, which drops pending bind
        // retries and timeouts.
        finishConfigSession();
        if (listener != null) {
            listener.onComplete(device);
        }
        shutdownScheduler();
    }

    @Override
    public void onError(FentevelErrorCode errorCode) {
        if (!markTerminal()) {
            return;
        }
        // Follows the same order as onComplete: report the failure, tear down the session, notify
        // the listener, then stop the scheduler.
        if (progressReporter != null) {
            progressReporter.fail(errorCode);
        }
        finishConfigSession();
        if (listener != null) {
            listener.onError(errorCode);
        }
        shutdownScheduler();
    }

    // 总入口：绑定设备的主流程
    @Override
    public void executeTask() {
        // The catch only covers exceptions thrown synchronously on this path. Failures inside
        // later callbacks run on other threads and must call onError themselves.
        try {
            onStart();
            // Progress is started before validation, so a rejected job still reports a start
            // followed by a failure.
            if (progressReporter != null) {
                progressReporter.start();
            }

            // productKey and mac are required in both modes. ssid is required only when
            // provisioning, because the direct bind never talks to the device. password is not
            // checked at all.
            if (TextUtils.isEmpty(productKey) || TextUtils.isEmpty(mac)) {
                onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.INVALID_PARAMETER, "productKey 和 mac 不能为空"));
                return;
            }
            if (!skipConfigNetwork && TextUtils.isEmpty(ssid)) {
                onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.INVALID_PARAMETER, "ssid 不能为空")
                        .withDetail("field", "ssid"));
                return;
            }

            // skipConfigNetwork selects a single bind request with no retry. Otherwise the BLE
            // provisioning flow runs, and binding happens only after the device reports that it is
            // online.
            if (skipConfigNetwork) {
                bindDeviceDirectly(productKey, mac);
            } else {
                addDevice(mac);
            }
        } catch (Exception e) {
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_UNKNOWN_ERROR));
        }
    }

    // 直接绑定设备（跳过配网流程，不重试）
    private void bindDeviceDirectly(String pk, String mac) {
        // Any transport error or non-zero response code fails the job at once with
        // DEVICE_ADD_BIND_FAILED.
        FentevelLogUtil.d(TASK_NAME, "bindDeviceDirectly, mac=" + mac);
        HttpManage.getInstance().bindDevice(pk, mac, new HttpManage.ResultCallback<BaseHttpResponse<GWDevice>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                FentevelLogUtil.d(TASK_NAME, "bindDeviceDirectly 失败");
                FentevelAddDeviceTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_BIND_FAILED));
            }

            @Override
            public void onSuccess(int code, BaseHttpResponse<GWDevice> response) {
                if (response != null && response.getCode() == 0) {
                    // A success without an info body still completes, using an empty GWDevice so
                    // listeners never receive null from this path.
                    FentevelAddDeviceTask.this.onComplete(response.getInfo() != null ? response.getInfo() : new GWDevice());
                } else {
                    FentevelAddDeviceTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_BIND_FAILED));
                }
            }
        });
    }

    /**
     * One thread runs all delayed work: the bind retries and the three timeouts. shutdownNow on
     * the terminal path drops anything still queued.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handles are kept so that a matching result can cancel its timer. Each cancel helper nulls
     * its field, so cancelling twice does nothing.
     */
    private ScheduledFuture<?> configResultTimeoutFuture;
    private ScheduledFuture<?> provisioningStatusTimeoutFuture;
    private ScheduledFuture<?> mtuAckTimeoutFuture;
    // completed/failed/error 只能有一个生效，terminal 使重复回调天然幂等。
    private volatile boolean terminal = false;
    // Wi-Fi 结果、设备上线和超时可能竞争到达；先赢的进入 configResultHandled 终态。
    private volatile boolean configResultHandled = false;
    // 是否已收到 30006；在此之前到达的 30011 会被忽略。
    private volatile boolean wifiProvisionResponseReceived = false;
    // 是否正在等待 V5.1 的 30015 回复
    private volatile boolean waitingForProvisioningStatus = false;
    // AWS 证书下发流程只启动一次。
    private volatile boolean awsCertificateFlowStarted = false;
    /**
     * Certificate from the cloud, cached on the AWS path so the 30009 step after the device
     * accepts 30005 can reuse it instead of fetching again. finishConfigSession clears it.
     */
    private volatile DeviceCerResult awsCertificateResult;
    // 等待 30015 回复的最长时间，超时后继续配网。
    private static final long PROVISIONING_STATUS_TIMEOUT_MS = 1500;

    /**
     * retryCount is zero-based, so attempt 1 has retryCount 0. Every failure, whether a transport
     * error or a non-zero code, goes through scheduleBindRetry, and a zero code completes the job
     * with the returned info, or with an empty GWDevice when there is none, as the direct path does.
     */
    private void bindDeviceWithRetry(String pk, String mac, int retryCount) {
        if (progressReporter != null) {
            progressReporter.bindingAttempt(retryCount + 1, BIND_MAX_RETRY);
        }
        FentevelLogUtil.d(TASK_NAME, "bindDeviceWithRetry, mac=" + mac + ", attempt=" + (retryCount + 1) + "/" + BIND_MAX_RETRY);
        HttpManage.getInstance().bindDevice(pk, mac, true, new HttpManage.ResultCallback<BaseHttpResponse<GWDevice>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                scheduleBindRetry(pk, mac, retryCount, "网络错误");
            }

            @Override
            public void onSuccess(int code, BaseHttpResponse<GWDevice> bindResponse) {
                if (bindResponse != null && bindResponse.getCode() == 0) {
                    FentevelLogUtil.d(TASK_NAME, "bindDeviceWithRetry 成功, attempt=" + (retryCount + 1));
                    FentevelAddDeviceTask.this.onComplete(bindResponse.getInfo() != null ? bindResponse.getInfo() : new GWDevice());
                } else {
                    // A missing body is reported as code=-1 in the retry reason.
                    int respCode = bindResponse != null ? bindResponse.getCode() : -1;
                    scheduleBindRetry(pk, mac, retryCount, "code=" + respCode);
                }
            }
        });
    }

    /**
     * Always starts from attempt 1. Both protocol paths call it only after the device has
     * confirmed it is online.
     */
    private void startBindDevicePolling(String pk, String mac) { bindDeviceWithRetry(pk, mac, 0); }

    /**
     * Returns quietly if the job has already ended. With retryCount 29 the check 29 + 1 >= 30
     * holds, so the 30th failed attempt raises DEVICE_BIND_TIMEOUT with the last reason and an
     * attempts detail.
     */
    private void scheduleBindRetry(String pk, String mac, int retryCount, String reason) {
        if (isTerminal()) return;
        if (retryCount + 1 >= BIND_MAX_RETRY) {
            FentevelLogUtil.e(TASK_NAME, "bindDeviceWithRetry 失败，已重试 30 次，放弃，reason=" + reason);
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_BIND_TIMEOUT, reason)
                    .withDetail("attempts", BIND_MAX_RETRY));
            return;
        }
        FentevelLogUtil.d(TASK_NAME, "bindDeviceWithRetry 失败，3s 后重试，reason=" + reason + "，attempt=" + (retryCount + 1) + "/" + BIND_MAX_RETRY);
        // The terminal check is repeated inside the task because onComplete or onError can run on
        // another thread during the 3 s delay.
        scheduler.schedule(() -> {
            if (!isTerminal()) {
                bindDeviceWithRetry(pk, mac, retryCount + 1);
            }
        }, BIND_RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Entry point for provisioning. The AWS decision is read once here and passed to
     * connectForConfig; later AWS checks call isAwsProvisioning again.
     */
    private void addDevice(String bleMac) {
        final boolean awsProvisioning = isAwsProvisioning();
        BleDeviceManager manager = BleDeviceManager.getInstance();
        // 已有就绪的配网连接时复用，否则重置配网会话。
        boolean reuseWifiQuerySession = manager.hasReadyConfigSession(bleMac, false);
        // A ready session left by an earlier Wi-Fi query (CID 30016) is kept as it is. Otherwise
        // the session for this mac is reset before connecting, so no state from an earlier attempt
        // carries over.
        if (!reuseWifiQuerySession) {
            manager.resetConfigSession(bleMac, true);
        } else {
            FentevelLogUtil.d(TASK_NAME, "复用 CID=30016 查询后的 BLE 连接，按当前云通道初始化配网，bleMac=" + bleMac + ",awsProvisioning=" + awsProvisioning);
        }

        // 第一步：连接设备
        manager.connectForConfig(bleMac, awsProvisioning, new BleDeviceManager.ConfigConnectCallback() {
            @Override
            public void onReady(String bleNowBle) {
                // Connection callbacks can arrive after a timeout or failure has already ended the
                // job, so each one checks terminal first.
                if (isTerminal()) return;
                FentevelLogUtil.d(TASK_NAME, "配网通道就绪，bleMac=" + bleMac + ",nowBle=" + bleNowBle);
                nowBle = bleNowBle;
                if (progressReporter != null) {
                    progressReporter.running(FentevelProvisioningStage.SYNCING_WIFI_INFO);
                }
                // 第二步：设置配网数据回调
                BleDeviceManager.getInstance().setConfigDataCallback(FentevelAddDeviceTask.this::handleConfigData);
                // The data callback is in place before any command is sent. This branch then picks
                // V5.1, which sends a status query with no MTU/ACK, or the older flow, which
                // finishes MTU/ACK and then fetches the certificate.
                if (TextUtils.isEmpty(productKey)) {
                    FentevelLogUtil.d(TASK_NAME, "pk is null");
                    onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_LOST_PID_FAILED));
                } else if (BleDeviceManager.getInstance().isUsingV51Provisioning()) {
                    // V5.1 配网：不协商 MTU/ACK，直接查 30015 确认当前设备是否可配网，
                    // 再发 30005（Wi-Fi + DeviceCertificate）。
                    queryProvisioningStatus();
                } else {
                    // ACK 已完成则直接获取证书；否则等待 ACK 回调，并启动 3 秒超时。
                    if (BleDeviceManager.getInstance().isMtuAckDone()) {
                        FentevelLogUtil.d(TASK_NAME, "复用连接，ACK 已完成，直接获取设备证书");
                        getDeviceCer(productKey, mac);
                    } else {
                        // The ACK callback is set before the 3 s timer starts. If the ACK finishes
                        // first, the callback cancels the timer; if the timer fires first, it
                        // fails only when isMtuAckDone is still false.
                        BleDeviceManager.getInstance().setConfigAckDoneCallback(() -> {
                            cancelMtuAckTimeout();
                            FentevelLogUtil.d(TASK_NAME, "ACK 发送完毕，开始获取设备证书");
                            getDeviceCer(productKey, mac);
                        });
                        startMtuAckTimeout();
                    }
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                if (isTerminal()) return;
                FentevelLogUtil.e(TASK_NAME, "配网连接失败,bleMac=" + bleMac + ",原因=" + errorMsg);
                // A string failure is wrapped as DEVICE_ADD_CONNECT_FAILED with its message. The
                // overload below passes a given error through and falls back to the same code when
                // the error is null.
                onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_CONNECT_FAILED, errorMsg));
            }

            @Override
            public void onFailed(FentevelErrorCode error) {
                if (!isTerminal()) {
                    onError(error != null ? error :
                            FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_CONNECT_FAILED));
                }
            }
        });
    }

    /**
     * V5.1：查询设备配网可用性（CID 30015），校验通过后才继续发送 30005 + DeviceCertificate。
     */
    private void queryProvisioningStatus() {
        // The flag is set before the query goes out, so a fast reply is recognised in
        // handleConfigData. Whichever clears it first, the reply or the 1.5 s timer, moves on; the
        // timer path skips validation and goes straight to fetching the certificate.
        waitingForProvisioningStatus = true;
        BleDeviceManager.getInstance().sendProvisioningData("{\"CID\":30015}");
        provisioningStatusTimeoutFuture = scheduler.schedule(() -> {
            if (!isTerminal() && claimProvisioningStatus()) {
                FentevelLogUtil.d(TASK_NAME, "V5.1 设备未响应 30015，按协议兼容策略继续配网");
                getAwsDeviceCer(productKey, mac, 0, true);
            }
        }, PROVISIONING_STATUS_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears the 30015 wait in one step, so only the first of the reply and the timer goes on.
     */
    private synchronized boolean claimProvisioningStatus() {
        if (!waitingForProvisioningStatus) return false;
        waitingForProvisioningStatus = false;
        return true;
    }

    /**
     * 处理配网数据
     */
    private void handleConfigData(String decryptedData) {
        // Replies arrive on the BLE callback thread and are ignored once the job has ended.
        if (isTerminal()) {
            return;
        }
        FentevelLogUtil.d(TASK_NAME, "收到配网数据（已解密）,decryptedData=" + decryptedData);
        // Only the text from the first { to the last } is parsed, so bytes around the JSON are
        // dropped; for example, xx{"CID":30006}yy yields {"CID":30006}. Input without such a span
        // is logged and dropped.
        int start = decryptedData.indexOf("{");
        int end = decryptedData.lastIndexOf("}");
        if (start < 0 || end < 0 || end <= start) {
            FentevelLogUtil.e(TASK_NAME, "数据中不包含合法 JSON");
            return;
        }
        String jsonStr = decryptedData.substring(start, end + 1);
        FentevelLogUtil.d(TASK_NAME, "json=" + jsonStr);
        try {
            JSONObject json = new JSONObject(jsonStr);
            // A missing or non-numeric CID becomes -1, which never equals 30015, so such a message
            // falls through to the protocol-specific handling below.
            int cid = json.optInt("CID", -1);

            // A 30015 reply counts only while the query is pending. Once the 1.5 s timer has
            // fired, a late 30015 falls through to the handling below.
            if (cid == 30015 && claimProvisioningStatus()) {
                cancelProvisioningStatusTimeout();
                // On a PK or PID mismatch, validateProvisioningStatus has already raised the
                // error, so this only returns.
                if (!validateProvisioningStatus(json)) {
                    return;
                }
                getAwsDeviceCer(productKey, mac, 0, true);
                return;
            }

            // V5.1 的 30006 / 30011 单独处理。
            if (BleDeviceManager.getInstance().isUsingV51Provisioning()) {
                handleV51ProvisioningResult(json);
                return;
            }

            // RC and STATUS stay null when their key is absent rather than defaulting to 0.
            Integer rc = json.has("RC") ? json.optInt("RC") : null;
            Integer status = json.has("STATUS") ? json.optInt("STATUS") : null;
            ProvisioningResultPolicy.Event event = ProvisioningResultPolicy.interpret(cid, rc, status);

            // Records that Wi-Fi was accepted. This flag is what later lets an online or
            // online-failed report count.
            if (event == ProvisioningResultPolicy.Event.WIFI_ACCEPTED) {
                wifiProvisionResponseReceived = true;
                if (progressReporter != null) {
                    progressReporter.running(FentevelProvisioningStage.CONNECTING_NETWORK);
                }
                if (isAwsProvisioning()) {
                    // AWS 通道在 30006 受理后继续下发证书（30009）。
                    startAwsCertificateDelivery("旧固件", rc != null ? rc : -1);
                    return;
                }
                // 收到 ACK 后保持 BLE 连接，继续等待设备在 30011 里返回真正的配网/上线结果。
                FentevelLogUtil.d(TASK_NAME, "收到 30006，Wi-Fi 配置已受理，保持 BLE 连接并等待 30011 上线通知,rc=" + rc);
            } else if (event == ProvisioningResultPolicy.Event.WIFI_CREDENTIAL_INVALID) {
                // Both failure branches compete with the online report and the 90 s timer through
                // markConfigResultHandled. Only the winner cancels the timer and raises the error.
                if (markConfigResultHandled()) {
                    cancelConfigResultTimeout();
                    onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.WIFI_CREDENTIAL_INVALID)
                            .withNativeCode(rc));
                }
            } else if (event == ProvisioningResultPolicy.Event.WIFI_RESULT_FAILED) {
                if (markConfigResultHandled()) {
                    cancelConfigResultTimeout();
                    // RC 3 gets the no-network-service message. Any other failing RC, or none,
                    // gets the generic one, with -1 as the native code when RC is absent.
                    String message = rc != null && rc == 3 ? "配网失败：无网络服务" : "配网失败";
                    onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_FAILED, message)
                            .withNativeCode(rc != null ? rc : -1));
                }
            } else if (event == ProvisioningResultPolicy.Event.DEVICE_ONLINE) {
                // A 30011 is ignored until 30006 has been accepted, so an online report that
                // arrives before Wi-Fi acceptance never completes the job.
                if (!wifiProvisionResponseReceived) {
                    FentevelLogUtil.e(TASK_NAME, "尚未收到 30006，忽略提前到达的 30011,status=" + status + ",rc=" + rc);
                    return;
                }
                if (!markConfigResultHandled()) {
                    FentevelLogUtil.d(TASK_NAME, "配网结果已处理，忽略重复 30011");
                    return;
                }
                cancelConfigResultTimeout();
                FentevelLogUtil.d(TASK_NAME, "收到 30011 设备上线通知,status=" + status + ",rc=" + rc);
                // With needBind the job stays open and binding runs while the BLE connection is
                // kept. Without it the job completes with a GWDevice that holds only the mac.
                if (needBind) {
                    FentevelLogUtil.d(TASK_NAME, "设备已上线，保持 BLE 连接并开始 bindDeviceWithRetry");
                    startBindDevicePolling(productKey, mac);
                } else {
                    FentevelLogUtil.d(TASK_NAME, "needBind=false，设备已上线，跳过绑定");
                    GWDevice gwDevice = new GWDevice();
                    gwDevice.setMac(mac);
                    onComplete(gwDevice);
                }
            } else if (event == ProvisioningResultPolicy.Event.DEVICE_ONLINE_FAILED) {
                if (wifiProvisionResponseReceived) {
                    if (markConfigResultHandled()) {
                        cancelConfigResultTimeout();
                        // STATUS is preferred as the native code, then RC, then -1; for example,
                        // {"CID":30011,"RC":5} with no STATUS yields 5.
                        int nativeStatus = status != null ? status : (rc != null ? rc : -1);
                        FentevelLogUtil.e(TASK_NAME, "设备上线失败,cid=30011,status=" + status + ",rc=" + rc);
                        onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ONLINE_FAILED, "配网失败")
                                .withNativeCode(nativeStatus));
                    }
                } else {
                    FentevelLogUtil.e(TASK_NAME, "尚未收到 30006，忽略提前到达的失败 30011,status=" + status + ",rc=" + rc);
                }
            }
        } catch (Exception e) {
            // Parse errors are logged and swallowed, and the job keeps waiting for another reply
            // or a timeout.
            FentevelLogUtil.e(TASK_NAME, "解析 ConfigNetworkResult 异常,ex=" + e.getMessage());
        }
    }

    /**
     * 校验 V5.1 30015 回复：PK 必须匹配当前产品，PID 若可校验也必须匹配。
     */
    private boolean validateProvisioningStatus(JSONObject json) {
        // An absent or blank PK passes. Only a non-empty PK that differs from productKey fails,
        // with DEVICE_ADD_LOST_PID_FAILED.
        String returnedPk = json.optString("PK", "").trim();
        if (!TextUtils.isEmpty(returnedPk) && !returnedPk.equals(productKey)) {
            FentevelLogUtil.e(TASK_NAME, "V5.1 设备 PK 与当前产品不匹配,devicePk=" + returnedPk + ",expectedPk=" + productKey);
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_LOST_PID_FAILED));
            return false;
        }

        String returnedPid = json.optString("PID", "").trim();
        // The PID check is skipped when the device sends no PID or when productKey is not in the
        // user's product list, so an unlisted product is not rejected here.
        Product expectedProduct = findProductByKey(productKey);
        if (!TextUtils.isEmpty(returnedPid) && expectedProduct != null && !pidMatches(returnedPid, expectedProduct)) {
            FentevelLogUtil.e(TASK_NAME, "V5.1 设备 PID 与当前产品不匹配,devicePid=" + returnedPid
                    + ",expectedPid=" + expectedProduct.getPidHex());
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_LOST_PID_FAILED));
            return false;
        }

        FentevelLogUtil.d(TASK_NAME, "V5.1 30015 校验通过,provisioned=" + json.optInt("PROVISIONED", -1)
                + ",bound=" + json.optInt("BOUND", -1) + ",version=" + json.optString("VERSION", ""));
        return true;
    }

    /**
     * Scans UserManager's product list in order and returns the first exact productKey match.
     * Returns null for an empty key or when nothing matches.
     */
    private Product findProductByKey(String pk) {
        if (TextUtils.isEmpty(pk)) return null;
        for (Product product : UserManager.getInstance().getProductList()) {
            if (pk.equals(product.getProductKey())) return product;
        }
        return null;
    }

    /**
     * Tries several encodings in turn. Example with pid 18 and pidHex 0x12: 0x12 matches the hex
     * form after both prefixes are stripped, 18 and 0018 match the decimal and %04d forms, and 018
     * matches through Long.parseLong.
     */
    private boolean pidMatches(String returnedPid, Product product) {
        String value = returnedPid.replaceFirst("(?i)^0x", "").trim();
        if (!TextUtils.isEmpty(product.getPidHex())
                && value.equalsIgnoreCase(product.getPidHex().replaceFirst("(?i)^0x", ""))) {
            return true;
        }
        if (!TextUtils.isEmpty(product.getProductId()) && value.equalsIgnoreCase(product.getProductId())) {
            return true;
        }
        if (product.getPid() > 0 && (value.equals(String.valueOf(product.getPid()))
                || value.equals(String.format(Locale.ROOT, "%04d", product.getPid())))) {
            return true;
        }
        // A value that is not a decimal number ends here as false. pidHex must also parse as base
        // 16, or the same catch returns false.
        try {
            long returnedDecimal = Long.parseLong(value);
            if (product.getPid() > 0 && returnedDecimal == product.getPid()) return true;
            return !TextUtils.isEmpty(product.getPidHex())
                    && returnedDecimal == Long.parseLong(product.getPidHex().replaceFirst("(?i)^0x", ""), 16);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /** V5.1 配网结果：处理 30006（RC=0/1 受理，RC=2 凭证错误，其余失败）与 30011（STATUS=1 上线）。 */
    private void handleV51ProvisioningResult(JSONObject json) {
        int cid = json.optInt("CID", -1);
        // Every final outcome goes through markConfigResultHandled, so a credential error, another
        // failure, an online report and the 90 s timer can never both end the job.
        if (cid == ProvisioningResultPolicy.CID_WIFI_RESULT) {
            int rc = json.optInt("RC", -1);
            if (rc == 2) {
                if (markConfigResultHandled()) {
                    cancelConfigResultTimeout();
                    onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.WIFI_CREDENTIAL_INVALID).withNativeCode(rc));
                }
            } else if (rc == 0 || rc == 1) {
                // Acceptance is not a final result. It only unlocks the 30011 handling below and
                // starts the one-time 30009 certificate delivery.
                wifiProvisionResponseReceived = true;
                if (progressReporter != null) {
                    progressReporter.running(FentevelProvisioningStage.CONNECTING_NETWORK);
                }
                startAwsCertificateDelivery("V5.1", rc);
            } else if (markConfigResultHandled()) {
                cancelConfigResultTimeout();
                FentevelLogUtil.e(TASK_NAME, "V5.1 30006 返回未知结果,rc=" + rc);
                String message = rc == 3 ? "配网失败：无网络服务" : "配网失败";
                onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_FAILED, message)
                        .withNativeCode(rc));
            }
            return;
        }
        // Any other CID, including a late 30015, is ignored.
        if (cid != ProvisioningResultPolicy.CID_DEVICE_STATUS) return;
        int status = json.optInt("STATUS", -1);
        if (!wifiProvisionResponseReceived) {
            FentevelLogUtil.e(TASK_NAME, "V5.1 尚未收到 30006，忽略提前到达的 30011,status=" + status);
            return;
        }
        // Any STATUS other than 1, including -1 when the key is missing, fails with that STATUS as
        // the native code.
        if (status != 1) {
            if (markConfigResultHandled()) {
                cancelConfigResultTimeout();
                FentevelLogUtil.e(TASK_NAME, "V5.1 设备上线失败,status=" + status);
                onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ONLINE_FAILED, "配网失败")
                        .withNativeCode(status));
            }
            return;
        }
        if (!markConfigResultHandled()) return;
        cancelConfigResultTimeout();
        if (needBind) {
            FentevelLogUtil.d(TASK_NAME, "V5.1 设备已上线，保持 BLE 连接并开始绑定轮询");
            startBindDevicePolling(productKey, mac);
        } else {
            GWDevice gwDevice = new GWDevice();
            gwDevice.setMac(mac);
            onComplete(gwDevice);
        }
    }

    /**
     * 获取设备证书。失败时立即重试，最多 2 次。
     */
    void getDeviceCer(String pk, String mac) {
        // Entry for the older protocol once MTU/ACK is done; retryCount starts at 0.
        getDeviceCer(pk, mac, 0);
    }

    private void getDeviceCer(String pk, String mac, int retryCount) {
        HttpManage.getInstance().getDeviceCer(pk, mac, new HttpManage.ResultCallback<BaseHttpResponse<DeviceCerResult>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                // Retries run at once with no delay. retryCount 0 and 1 retry, so at most three
                // requests are made before DEVICE_ADD_GET_CER_FAILED.
                if (retryCount < 2) {
                    FentevelLogUtil.d(TASK_NAME, "获取证书失败，正在重试（" + (retryCount + 1) + "/2）");
                    getDeviceCer(pk, mac, retryCount + 1);
                } else {
                    FentevelLogUtil.e(TASK_NAME, "获取证书失败，已重试2次，放弃");
                    FentevelAddDeviceTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_GET_CER_FAILED));
                }
            }

            @Override
            public void onSuccess(int code, BaseHttpResponse<DeviceCerResult> deviceCerResponse) {
                if (deviceCerResponse != null && deviceCerResponse.getCode() == 0 && deviceCerResponse.getInfo() != null) {
                    DeviceCerResult result = deviceCerResponse.getInfo();
                    // On AWS the same answer must also hold the five AWS fields, because 30009 is
                    // sent from this cache after 30006. Without them the job fails now instead of
                    // after Wi-Fi is accepted.
                    if (isAwsProvisioning()) {
                        if (!isAwsCertificateComplete(result)) {
                            FentevelLogUtil.e(TASK_NAME, "AWS 统一证书接口返回字段不完整，无法兼容旧固件 30009");
                            FentevelAddDeviceTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_GET_CER_FAILED)
                                    .withDetail("requiredFields", "privateKey,certificatePem,domain,thingName,clientId"));
                            return;
                        }
                        awsCertificateResult = result;
                    }
                    FentevelLogUtil.d(TASK_NAME, "获取证书成功，准备下发证书");
                    sendConfigNetworkToDevice(result);
                } else {
                    FentevelAddDeviceTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_GET_CER_FAILED));
                }
            }
        });
    }

    /**
     * 发送配网数据到设备
     */
    private void sendConfigNetworkToDevice(DeviceCerResult deviceCerResult) {
        // 构建配网数据
        LinkedHashMap<String, Object> dataMap = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the JSON fields come out as CID, TIMEZONE, the
        // optional TIMEZONE_ID, PL, URL and DeviceCertificate.
        dataMap.put("CID", FentevelConstants.ConfigNetworkCID.CONFIG_NETWORK_SEND);
        LinkedHashMap<String, Object> plMap = new LinkedHashMap<>();
        plMap.put("SSID", this.ssid);
        plMap.put("Password", this.password);
        dataMap.put("TIMEZONE", timezone);
        // TIMEZONE_ID is added only when BleDeviceManager reports the connected device as V5.1.
        if (BleDeviceManager.getInstance().isCurrentConfigDeviceV51()) {
            dataMap.put("TIMEZONE_ID", ProvisioningTimeZoneMapper.systemDefaultId());
        }
        dataMap.put("PL", plMap);

        // The device receives the HTTP base URL with open appended.
        String url = HttpManage.getInstance().getUrl() + "open";
        dataMap.put("URL", url);

        LinkedHashMap<String, Object> deviceCertificateMap = new LinkedHashMap<>();
        String mqttPlatform = FentevelSDK.getInstance().getConfig() == null ? null
                : FentevelSDK.getInstance().getConfig().getMqttPlatform();
        // Platform is derived from the SDK's MQTT platform, which is passed as null when no SDK
        // config is set.
        deviceCertificateMap.put("Platform", FentevelConstants.DeviceCertificatePlatform.fromMqttPlatform(mqttPlatform));
        deviceCertificateMap.put("PK", deviceCerResult.getProductKey());
        deviceCertificateMap.put("DN", deviceCerResult.getDeviceName());
        deviceCertificateMap.put("DS", deviceCerResult.getDeviceSecret());
        deviceCertificateMap.put("DM", deviceCerResult.getDomain());
        dataMap.put("DeviceCertificate", deviceCertificateMap);

        String dataJson = new Gson().toJson(dataMap);
        // 配网数据含 Wi-Fi 密码和设备密钥，日志只记录长度
        FentevelLogUtil.d(TASK_NAME, "sendConfigNetworkToDevice,dataLength=" + dataJson.length());
        // A failed BLE write ends the job with the error that BleDeviceManager reports, unless the
        // job has already ended.
        BleDeviceManager.getInstance().sendProvisioningData(dataJson, new BleDeviceManager.WriteResultCallback() {
            @Override
            public void onComplete() {
                if (!isTerminal()) {
                    // BLE 写入成功只表示数据离开手机。此处开始等待设备明确的上线通知。
                    startConfigResultTimeout();
                }
            }
            @Override
            public void onFailed(FentevelErrorCode error) {
                if (!isTerminal()) {
                    onError(error);
                }
            }
        });
    }

    /**
     * V5.1 配网下发：30005 一次性携带 Wi-Fi + DeviceCertificate。
     */
    private void sendV51ConfigNetworkToDevice(DeviceCerResult deviceCerResult) {
        // Missing certificate fields are filled so the payload is always complete: productKey for
        // PK, mac for the device name, and empty strings for the secret and the domain.
        if (isTerminal()) {
            return;
        }
        String certificateProductKey = TextUtils.isEmpty(deviceCerResult.getProductKey())
                ? productKey : deviceCerResult.getProductKey();
        String certificateDeviceName = TextUtils.isEmpty(deviceCerResult.getDeviceName())
                ? mac : deviceCerResult.getDeviceName();
        String certificateDeviceSecret = deviceCerResult.getDeviceSecret() == null
                ? "" : deviceCerResult.getDeviceSecret();
        String certificateDomain = deviceCerResult.getDomain() == null
                ? "" : deviceCerResult.getDomain();

        String dataJson = ProvisioningV51Payload.wifiConfig(
                timezone,
                ProvisioningTimeZoneMapper.systemDefaultId(),
                ssid,
                password,
                HttpManage.getInstance().getUrl() + "open",
                certificateProductKey,
                certificateDeviceName,
                certificateDeviceSecret,
                certificateDomain);
        // 配网数据含 Wi-Fi 密码和设备密钥，日志只记录长度
        FentevelLogUtil.d(TASK_NAME, "V5.1 下发 30005（含 DeviceCertificate）,dataLength=" + dataJson.length());

        // As on the older path, the 90 s result timer starts only after the write succeeds.
        BleDeviceManager.getInstance().sendProvisioningData(dataJson, new BleDeviceManager.WriteResultCallback() {
            @Override
            public void onComplete() {
                if (!isTerminal()) {
                    startConfigResultTimeout();
                }
            }

            @Override
            public void onFailed(FentevelErrorCode error) {
                if (!isTerminal()) {
                    onError(error);
                }
            }
        });
    }

    /**
     * AWS 统一证书获取，失败时最多重试 2 次。
     * sendConfigAfterFetch=true 时获取后下发 V5.1 30005，否则下发 30009 证书。
     */
    private void getAwsDeviceCer(String pk, String mac, int retryCount, boolean sendConfigAfterFetch) {
        // Called from two places. After 30015 or its 1.5 s timeout, sendConfigAfterFetch is true;
        // from startAwsCertificateDelivery with nothing cached, it is false. Immediate retries
        // allow at most three requests.
        if (isTerminal()) {
            return;
        }
        HttpManage.getInstance().getDeviceCer(pk, mac, new HttpManage.ResultCallback<BaseHttpResponse<DeviceCerResult>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
                if (retryCount < 2) {
                    FentevelLogUtil.d(TASK_NAME, "AWS 调用统一设备证书接口失败，正在重试（" + (retryCount + 1) + "/2）");
                    getAwsDeviceCer(pk, mac, retryCount + 1, sendConfigAfterFetch);
                } else {
                    FentevelLogUtil.e(TASK_NAME, "AWS 调用统一设备证书接口失败，已重试2次，放弃");
                    FentevelAddDeviceTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_GET_CER_FAILED));
                }
            }

            @Override
            public void onSuccess(int code, BaseHttpResponse<DeviceCerResult> deviceCerResponse) {
                if (deviceCerResponse != null && deviceCerResponse.getCode() == 0 && deviceCerResponse.getInfo() != null) {
                    DeviceCerResult result = deviceCerResponse.getInfo();
                    if (!isAwsCertificateComplete(result)) {
                        FentevelLogUtil.e(TASK_NAME, "统一证书接口返回的 AWS 字段不完整");
                        FentevelAddDeviceTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_GET_CER_FAILED)
                                .withDetail("requiredFields", "privateKey,certificatePem,domain,thingName,clientId"));
                        return;
                    }
                    // Cached before sending, so the 30009 step that follows 30006 reuses this
                    // result instead of fetching again.
                    awsCertificateResult = result;
                    if (sendConfigAfterFetch) {
                        sendV51ConfigNetworkToDevice(result);
                    } else {
                        sendAwsCertificateToDevice(result, "AWS");
                    }
                } else {
                    FentevelAddDeviceTask.this.onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_GET_CER_FAILED));
                }
            }
        });
    }

    /**
     * AWS 设备证书下发（30009）。
     */
    private void sendAwsCertificateToDevice(DeviceCerResult result, String flowName) {
        // Re-checks the five fields, so every caller gets the same error for incomplete data.
        if (isTerminal()) {
            return;
        }
        if (!isAwsCertificateComplete(result)) {
            FentevelLogUtil.e(TASK_NAME, flowName + " AWS 证书字段不完整，无法下发 30009");
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_GET_CER_FAILED)
                    .withDetail("requiredFields", "privateKey,certificatePem,domain,thingName,clientId"));
            return;
        }
        String dataJson = ProvisioningV51Payload.certificate(
                result.getPrivateKey(),
                result.getCertificatePem(),
                result.getDomain(),
                result.getThingName(),
                result.getClientId());
        // The private key and the certificate are logged by length only; domain, thing name and
        // client id are logged in full.
        FentevelLogUtil.d(TASK_NAME, flowName + " 下发 30009,domain=" + result.getDomain()
                + ",thingName=" + result.getThingName()
                + ",clientId=" + result.getClientId()
                + ",privateKeyLength=" + result.getPrivateKey().length()
                + ",certificatePemLength=" + result.getCertificatePem().length());
        BleDeviceManager.getInstance().sendProvisioningData(dataJson, new BleDeviceManager.WriteResultCallback() {
            @Override
            public void onComplete() {
                // No timer is started here. The 90 s timer started after the 30005 write keeps
                // running and still bounds the wait for 30011.
                FentevelLogUtil.d(TASK_NAME, flowName + " 30009 写入完成，等待 30011 上线通知");
            }

            @Override
            public void onFailed(FentevelErrorCode error) {
                if (!isTerminal()) {
                    onError(error);
                }
            }
        });
    }

    /**
     * True only when the result exists and all five AWS fields are non-empty.
     */
    private boolean isAwsCertificateComplete(DeviceCerResult result) {
        return result != null
                && !TextUtils.isEmpty(result.getPrivateKey())
                && !TextUtils.isEmpty(result.getCertificatePem())
                && !TextUtils.isEmpty(result.getDomain())
                && !TextUtils.isEmpty(result.getThingName())
                && !TextUtils.isEmpty(result.getClientId());
    }

    /**
     * The comparison is case-insensitive, so aws and AWS both select the AWS path; a missing SDK
     * config means not AWS.
     */
    private boolean isAwsProvisioning() {
        // 以 SDK 配置的 MQTT 云平台判断是否走 AWS 通道。
        return FentevelSDK.getInstance().getConfig() != null
                && FentevelConstants.MqttPlatform.AWS.equalsIgnoreCase(FentevelSDK.getInstance().getConfig().getMqttPlatform());
    }

    /**
     * Repeated 30006 replies start delivery only once per session; finishConfigSession clears the
     * flag again.
     */
    private void startAwsCertificateDelivery(String flowName, int rc) {
        if (!markAwsCertificateFlowStarted()) {
            FentevelLogUtil.d(TASK_NAME, flowName + " 已开始证书下发流程，忽略重复 30006,rc=" + rc);
            return;
        }
        DeviceCerResult certificate = awsCertificateResult;
        if (certificate != null) {
            FentevelLogUtil.d(TASK_NAME, flowName + " 模组已受理 30005，开始下发缓存的 AWS 证书,rc=" + rc);
            sendAwsCertificateToDevice(certificate, flowName);
        } else {
            FentevelLogUtil.d(TASK_NAME, flowName + " 证书缓存为空，重新获取后下发 30009,rc=" + rc);
            getAwsDeviceCer(productKey, mac, 0, false);
        }
    }

    /**
     * Supplied to the progress reporter. Returns null when mac is empty, when no device is
     * connected for it, or when the type is not positive.
     */
    private Integer currentProvisioningProtocolType() {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        BleDevice connectedDevice = BleDeviceManager.getInstance().getConnectedDevice(mac);
        if (connectedDevice != null && connectedDevice.getProtocolType() > 0) {
            return connectedDevice.getProtocolType();
        }
        return null;
    }

    /**
     * synchronized makes the check and the set one atomic step; a volatile field alone would let
     * two threads both read false and both proceed.
     */
    private boolean markTerminal() {
        synchronized (this) {
            if (terminal) {
                return false;
            }
            terminal = true;
            return true;
        }
    }

    /**
     * Unsynchronized read that relies on the volatile field for visibility.
     */
    private boolean isTerminal() {
        return terminal;
    }

    /**
     * Same pattern for the per-session result: the first of success, failure or timeout wins.
     */
    private boolean markConfigResultHandled() {
        synchronized (this) {
            if (configResultHandled) {
                return false;
            }
            configResultHandled = true;
            return true;
        }
    }

    private boolean markAwsCertificateFlowStarted() {
        synchronized (this) {
            if (awsCertificateFlowStarted) {
                return false;
            }
            awsCertificateFlowStarted = true;
            return true;
        }
    }

    /**
     * Any earlier timer is cancelled first, so a repeated write completion restarts the 90 s
     * window instead of stacking timers. When the timer fires it must still win
     * markConfigResultHandled, so a result that arrived just before it is not overridden.
     */
    private void startConfigResultTimeout() {
        cancelConfigResultTimeout();
        configResultTimeoutFuture = scheduler.schedule(() -> {
            if (!isTerminal() && markConfigResultHandled()) {
                FentevelLogUtil.e(TASK_NAME, "等待设备配网结果超时");
                onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.PROVISION_RESULT_TIMEOUT)
                        .withDetail("timeoutMs", CONFIG_RESULT_TIMEOUT_MS));
            }
        }, CONFIG_RESULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private void cancelConfigResultTimeout() {
        if (configResultTimeoutFuture != null) {
            // cancel(true) may interrupt the timer task if it is already running.
            configResultTimeoutFuture.cancel(true);
            configResultTimeoutFuture = null;
        }
    }

    private void cancelProvisioningStatusTimeout() {
        if (provisioningStatusTimeoutFuture != null) {
            provisioningStatusTimeoutFuture.cancel(true);
            provisioningStatusTimeoutFuture = null;
        }
    }

    /**
     * 3 s window for the older protocol's MTU/ACK exchange. The task re-reads isMtuAckDone, so an
     * ACK that finished just before the timer fired does not fail the job.
     */
    private void startMtuAckTimeout() {
        cancelMtuAckTimeout();
        mtuAckTimeoutFuture = scheduler.schedule(() -> {
            if (!isTerminal() && !BleDeviceManager.getInstance().isMtuAckDone()) {
                onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.PROVISION_MTU_ACK_TIMEOUT)
                        .withDetail("timeoutMs", 3000));
            }
        }, 3, TimeUnit.SECONDS);
    }

    private void cancelMtuAckTimeout() {
        if (mtuAckTimeoutFuture != null) {
            mtuAckTimeoutFuture.cancel(true);
            mtuAckTimeoutFuture = null;
        }
    }

    /**
     * Runs on both terminal paths. It cancels all three timers and clears the per-session flags
     * and the cached certificate. The BLE session is reset only when provisioning was used, since
     * the direct bind path does not touch BLE here.
     */
    private void finishConfigSession() {
        cancelConfigResultTimeout();
        cancelProvisioningStatusTimeout();
        cancelMtuAckTimeout();
        waitingForProvisioningStatus = false;
        wifiProvisionResponseReceived = false;
        awsCertificateFlowStarted = false;
        awsCertificateResult = null;
        if (!skipConfigNetwork) {
            BleDeviceManager.getInstance().resetConfigSession(mac, true);
        }
    }

    private void shutdownScheduler() {
        // shutdownNow drops queued retries and timers. After this, new scheduling throws
        // RejectedExecutionException and terminal stays set, so a second run of the same instance
        // has no working timers or retries.
        scheduler.shutdownNow();
    }

    /**
     * Collects parameters without checking them. By default provisioning is enabled and binding is
     * required; build() only hands the values to the private constructor.
     */
    public static class Builder {
        private String timezone;
        private String password;
        private String ssid;
        private FentevelTaskListener<GWDevice> listener;
        private boolean skipConfigNetwork = false;
        private boolean needBind = true;  // 默认需要绑定
        private String productKey;
        private String mac;

        /**
         * Sent unchanged as the TIMEZONE field of 30005.
         */
        public Builder setTimeZone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        public Builder setSSID(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setListener(FentevelTaskListener<GWDevice> listener) {
            this.listener = listener;
            return this;
        }

        /**
         * When true, ssid, password and timezone are not needed; executeTask checks only
         * productKey and mac.
         */
        public Builder setSkipConfigNetwork(boolean skip) {
            this.skipConfigNetwork = skip;
            return this;
        }

        /**
         * Only affects the provisioning path; the direct path always binds.
         */
        public Builder setNeedBind(boolean needBind) {
            this.needBind = needBind;
            return this;
        }

        public Builder setProductKey(String productKey) {
            this.productKey = productKey;
            return this;
        }

        public Builder setMac(String mac) {
            this.mac = mac;
            return this;
        }

        public FentevelAddDeviceTask build() {
            return new FentevelAddDeviceTask(this);
        }

    }

}

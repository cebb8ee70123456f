package com.fentevel.sdk.v5;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.restful.api.request.HttpManage;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.v5.listener.FentevelListener;
import com.fentevel.sdk.v5.listener.FentevelTaskListener;
import com.fentevel.sdk.v5.manager.BleDeviceManager;
import com.fentevel.sdk.v5.model.BaseHttpResponse;
import com.fentevel.sdk.v5.model.Empty;
import com.fentevel.sdk.v5.model.GWDevice;
import com.fentevel.sdk.v5.model.User;
import com.fentevel.stubs.cloud.CloudStub;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.Headers;

/** Host side of the tests: the app, its user's Bluetooth settings, the cloud and the waiting. */
public abstract class SdkTestSupport {
    protected static final String ACCOUNT = "demo";
    protected static final String PASSWORD = "demo-pass";
    protected static final String MERCHANT = "M100";

    protected Application app;
    protected CloudStub cloud;
    protected final List<Map<String, Object>> updates = new CopyOnWriteArrayList<>();

    protected final FentevelListener listener = new FentevelListener() {
        @Override
        public void onDataPointUpdate(GWDevice device, Map<String, Object> dps) {
            updates.add(dps);
        }

        @Override
        public void onEvent(String event) {
        }
    };

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        cloud = CloudStub.start();
    }

    @After
    public void tearDownSdk() {
        BleDeviceManager.getInstance().disconnectAllDevice();
        FentevelSDK.users().clearUserCache();
        FentevelSDK.users().clearEnvironmentCache();
        FentevelSDK.devices().setDeviceList(new ArrayList<>());
        idle(100);
        FentevelSDK.getInstance().setConfig(null);
    }

    protected void init(String platform) {
        FentevelSDK.init(app, new FentevelSDK.FentevelConfig.Builder()
                .setContext(app)
                .setApiServer(cloud.apiServer(), cloud.httpPort())
                .setMqttPlatform(platform)
                .setListener(listener)
                .setDebug(true)
                .build());
    }

    /** Inits the SDK, logs the demo user in and waits until MQTT is connected. */
    protected User login(String platform) {
        init(platform);
        Result<User> result = run(l -> FentevelSDK.authorizeByEmail(ACCOUNT, PASSWORD, MERCHANT).setListener(l).build());
        assertNull(result.error);
        await(() -> FentevelSDK.mqtt().isConnected(), 10_000);
        return result.value;
    }

    /**
     * Syncs the device list and waits for the properties the sync then fetches in the background,
     * which replace each device's data points (and add onlineStatus) when they arrive.
     */
    protected List<GWDevice> syncDevices() {
        Result<List<GWDevice>> synced = run(l -> FentevelSDK.syncDeviceList().setListener(l).build());
        assertNull(synced.error);
        await(() -> synced.value.stream().allMatch(d -> d.getDataPoints().containsKey("onlineStatus")), 10_000);
        return synced.value;
    }

    /** Builds a task around a fresh listener, starts it and waits for its outcome. */
    protected <T> Result<T> run(Function<FentevelTaskListener<T>, Task<?>> build) {
        Result<T> result = new Result<>();
        FentevelSDK.startTask(build.apply(result));
        await(() -> result.done, 15_000);
        return result;
    }

    /** Idles the main looper, advancing its clock, until the condition holds. */
    protected void await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
            sleep(5);
        }
    }

    /**
     * Repeats an action that makes a device report until a report arrives: the subscription to
     * the report topic is confirmed by the broker some time after it is asked for.
     */
    protected void awaitUpdate(Runnable action) {
        for (int attempt = 0; attempt < 20 && updates.isEmpty(); attempt++) {
            action.run();
            long end = System.currentTimeMillis() + 500;
            while (updates.isEmpty() && System.currentTimeMillis() < end) {
                idle(10);
                sleep(5);
            }
        }
        assertTrue("no report arrived", !updates.isEmpty());
    }

    /** Changes a data point through the cloud, as another app would; the device then reports. */
    protected static void controlThroughTheCloud(String mac, String id, Object value) {
        HttpManage.getInstance().controlDevice(mac, Collections.singletonMap(id, value),
                new HttpManage.ResultCallback<BaseHttpResponse<Empty>>() {
                    @Override
                    public void onError(Headers headers, HttpManage.Error error) {
                    }

                    @Override
                    public void onSuccess(int status, BaseHttpResponse<Empty> response) {
                    }
                });
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Collects a task's outcome. */
    protected static class Result<T> implements FentevelTaskListener<T> {
        volatile boolean done;
        volatile T value;
        volatile FentevelErrorCode error;

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(FentevelErrorCode code) {
            error = code;
            done = true;
        }
    }
}

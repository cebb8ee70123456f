/*
 * The example's driver, run with Robolectric as the Android host: it starts the cloud and a
 * device from stubs/, then does what an app's screens would do, printing each job's result.
 * Run it with: mvn -q test -Pexample   (-Dfentevel.mqttPlatform=AWS for the AWS platform)
 */
package com.fentevel.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.fentevel.sdk.core.ble.data.BleDevice;
import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.v5.FentevelSDK;
import com.fentevel.sdk.v5.listener.FentevelScanDeviceListener;
import com.fentevel.sdk.v5.listener.FentevelTaskListener;
import com.fentevel.sdk.v5.model.DataPoint;
import com.fentevel.sdk.v5.model.GWDevice;
import com.fentevel.sdk.v5.model.User;
import com.fentevel.sdk.v5.task.FentevelConnectDeviceTask;
import com.fentevel.sdk.v5.task.FentevelSetDataPointTask;
import com.fentevel.stubs.ble.BleDeviceStub;
import com.fentevel.stubs.cloud.CloudStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    /**
     * The same value is given to the BLE stub and later used as the MAC for adding and connecting,
     * so those steps all refer to the stubbed device.
     */
    private static final String NEW_DEVICE = "C0FFEE000001";

    /**
     * This must run before ExampleApp.onCreate reads fentevel.example.apiServer. The stub cloud's
     * address reaches the SDK only through that system property.
     */
    @BeforeClass
    public static void startCloud() {
        System.setProperty("fentevel.example.apiServer", CloudStub.start().apiServer());
    }

    @Test
    public void run() {
        // the host's part: the user grants Bluetooth and switches it on
        Context app = RuntimeEnvironment.getApplication();
        // BleManager treats a SecurityException from startScan as a refused scan, so the
        // permissions are granted on the shadow before any SDK Bluetooth call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // isBlueEnable checks this adapter's enabled flag. While it is off, a scan reports
        // onScanStarted(false) and a connect fails with "Bluetooth not enable!".
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BleDeviceStub device = new BleDeviceStub("44:00:00:00:00:01", "fentevel-lamp", 3, 0x1001, NEW_DEVICE, false, 0x37)
                .advertise();
        // The listener is registered before addDevice, so each provisioning stage and state of
        // that job is printed.
        FentevelSDK.addProvisioningProgressListener(p -> System.out.println("[provisioning] " + p.getStage() + " " + p.getState()));

        // call blocks until the task completes, so user is set here. An error from the task throws
        // instead.
        User user = call(l -> FentevelSDK.authorizeByEmail("demo@fentevel.test", "demo-pass", "M100")
                .setListener(l).build());
        print("authorize", "token " + user.getToken() + ", " + user.getUserInfo().getNickname());
        // The MQTT connection comes up after authorization. waitFor idles until it is up, or
        // returns anyway after 20 seconds of real time.
        waitFor(() -> FentevelSDK.mqtt().isConnected());
        List<GWDevice> devices = call(l -> FentevelSDK.syncDeviceList().setListener(l).build());
        print("device list", devices.size() + " devices");
        GWDevice lamp = FentevelSDK.devices().getDeviceByMac("A1B2C3D4E5F6");
        List<DataPoint> values = call(l -> FentevelSDK.getDataPoints().setGWDevice(lamp).setListener(l).build());
        print("data points", values.size() + " values");
        // Sets data point 2 to 60 over MQTT. points wraps the pair in a one-element list.
        GWDevice set = call(l -> FentevelSDK.setDataPoints().setGWDevice(lamp)
                .setDataPoints(points(2, 60)).setWay(FentevelSetDataPointTask.MQTT_WAY).setListener(l).build());
        print("set over MQTT", set.getMac());
        // This gives 500 ms of looper time so callbacks posted by the set step run before the scan
        // starts.
        idle(500);

        // A one-element array lets the anonymous listener change the flag. Completion and error
        // both end the wait.
        boolean[] scanned = {false};
        FentevelSDK.startTask(FentevelSDK.scanDevices().setTotalTimeout(2000).setScanDeviceListener(new FentevelScanDeviceListener() {
            @Override
            public void onScanResult(BleDevice bleDevice) {
                print("scan", bleDevice.getName() + " wifiMac=" + bleDevice.getWifiMac());
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(Object result) {
                scanned[0] = true;
            }

            @Override
            public void onError(FentevelErrorCode error) {
                scanned[0] = true;
            }
        }).build());
        waitFor(() -> scanned[0]);

        // Binds NEW_DEVICE with the Wi-Fi credentials and time zone. The provisioning listener
        // above prints its progress.
        GWDevice added = call(l -> FentevelSDK.addDevice().setProductKey("pkLamp").setMac(NEW_DEVICE)
                .setSSID("home-wifi").setPassword("wifi-pass").setTimeZone("+08:00").setListener(l).build());
        print("add device", added.getDeviceId() + " bound");
        // The list is synced again so it now holds the newly bound device.
        List<GWDevice> again = call(l -> FentevelSDK.syncDeviceList().setListener(l).build());
        print("device list", again.size() + " devices");
        GWDevice connected = call(l -> FentevelSDK.connectDevice().setMac(NEW_DEVICE)
                .setWay(FentevelConnectDeviceTask.BLE_WAY).setListener(l).build());
        print("connect over BLE", connected.getMac());
        // Sets data point 1 to true over the BLE connection just made, instead of over MQTT.
        GWDevice setOverBle = call(l -> FentevelSDK.setDataPoints().setGWDevice(connected)
                .setDataPoints(points(1, true)).setWay(FentevelSetDataPointTask.BLE_WAY).setListener(l).build());
        print("set over BLE", setOverBle.getMac());
        idle(500);
        FentevelSDK.users().clearUserCache();
        device.close();
    }

    /**
     * Returns an immutable single-element list holding one point with the given id and value.
     */
    private static List<DataPoint> points(int id, Object value) {
        DataPoint point = new DataPoint();
        point.setId(id);
        point.setValue(value);
        return Collections.singletonList(point);
    }

    /** Runs a task and waits for its result; an error ends the run. */
    private <T> T call(Function<FentevelTaskListener<T>, Task<?>> build) {
        // outcome holds either the task's result or a FentevelErrorCode. Arrays are used because
        // the listener's methods can only change effectively final locals through them.
        Object[] outcome = {null};
        boolean[] done = {false};
        FentevelSDK.startTask(build.apply(new FentevelTaskListener<T>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(T result) {
                outcome[0] = result;
                done[0] = true;
            }

            @Override
            public void onError(FentevelErrorCode error) {
                outcome[0] = error;
                done[0] = true;
            }
        }));
        // If the 20-second limit passes first, done stays false and outcome stays null, so call
        // returns null.
        waitFor(() -> done[0]);
        // An error becomes an IllegalStateException carrying the SDK code and message, which ends
        // the test.
        if (outcome[0] instanceof FentevelErrorCode) {
            FentevelErrorCode error = (FentevelErrorCode) outcome[0];
            throw new IllegalStateException(error.getSdkCode() + " " + error.getErrorMsg());
        }
        @SuppressWarnings("unchecked")
        T result = (T) outcome[0];
        return result;
    }

    private static void print(String job, String result) {
        System.out.println("[" + job + "] " + result);
    }

    /** Idles the main looper, as the host would, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // The limit is in wall-clock time, while each round advances the looper's clock by 10 ms.
        // For example, a condition that never holds gives about 20,000 ms of real waiting.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
        }
    }

    private static void idle(long millis) {
        // idleFor advances the paused main looper's clock and runs whatever falls due, which is
        // where the SDK's posted callbacks execute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            // This short real sleep gives threads outside the looper time to deliver their work
            // before the next round.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

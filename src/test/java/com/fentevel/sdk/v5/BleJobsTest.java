/*
 * Exercises the SDK's BLE jobs against BleDeviceStub devices advertised through the Robolectric
 * host that SdkTestSupport sets up: scanning, connecting and setting data points over BLE, a
 * failed provisioning, Wi-Fi list queries and a config connect. Each test first calls init or
 * login. It then advertises its stubs through advertise, which records them so closeDevices can
 * close every one afterwards. Outcomes come either from run, which wraps a task around a Result
 * listener and waits for it, or from await and idle, which drive the main looper until a flag set
 * in a callback turns true.
 */
package com.fentevel.sdk.v5;

import static org.junit.Assert.*;

import com.fentevel.sdk.core.ble.data.BleDevice;
import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.v5.listener.FentevelScanDeviceListener;
import com.fentevel.sdk.v5.manager.BleDeviceManager;
import com.fentevel.sdk.v5.model.DataPoint;
import com.fentevel.sdk.v5.model.GWDevice;
import com.fentevel.sdk.v5.model.ProvisioningWifiNetwork;
import com.fentevel.sdk.v5.task.FentevelConnectDeviceTask;
import com.fentevel.sdk.v5.task.FentevelSetDataPointTask;
import com.fentevel.stubs.ble.BleDeviceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The jobs that talk to a device over BLE. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest extends SdkTestSupport {
    /**
     * Every stub advertised in the current test, so that closeDevices can close them all.
     * advertise is the only place that adds to it.
     */
    private final List<BleDeviceStub> devices = new ArrayList<>();

    @After
    public void closeDevices() {
        devices.forEach(BleDeviceStub::close);
    }

    /**
     * Builds a stub from the given BLE address, advertised name, protocol type, Wi-Fi MAC and
     * configured flag, plus two fixed values this helper never varies. It then starts advertising
     * and records the stub for closing. The returned stub lets a test read the device's own state,
     * such as its properties or whether it went online.
     */
    private BleDeviceStub advertise(String address, String name, int protocolType, String wifiMac, boolean configured) {
        BleDeviceStub device = new BleDeviceStub(address, name, protocolType, 0x1001, wifiMac, configured, 0x41).advertise();
        devices.add(device);
        return device;
    }

    /**
     * Each of the last two stubs differs from the first in one respect: the second is already
     * configured and the third has a name outside the product's. Asserting that exactly one device
     * comes back therefore checks both filters. It also checks the MAC formatting, since
     * E1E2E3E4E5E6 must be reported as E1:E2:E3:E4:E5:E6.
     */
    @Test
    public void scanReportsOnlyUnconfiguredProductDevicesAndStopScanEndsIt() {
        login("PAHO");
        advertise("22:00:00:00:00:01", "Fentevel-Lamp", 3, "E1E2E3E4E5E6", false);
        advertise("22:00:00:00:00:02", "fentevel-lamp", 3, "E2E2E3E4E5E6", true);
        advertise("22:00:00:00:00:03", "other-lamp", 3, "E3E2E3E4E5E6", false);
        List<BleDevice> found = new CopyOnWriteArrayList<>();
        boolean[] finished = {false};
        // A 60 s total timeout keeps the scan alive well past the waits below, so only stopScan
        // can finish it.
        startScan(60_000, found, finished);
        await(() -> !found.isEmpty(), 5000);
        // One more second of looper time shows that a scan which has already reported a device
        // keeps running rather than completing on its first result.
        idle(1000);
        assertFalse(finished[0]);
        // stopScan runs as a separate task. finished turns true only through onComplete of the
        // listener built in startScan, and that listener's onError fails the test.
        FentevelSDK.startTask(FentevelSDK.stopScan().build());
        await(() -> finished[0], 5000);
        assertEquals(1, found.size());
        assertEquals("E1:E2:E3:E4:E5:E6", found.get(0).getWifiMac());
    }

    @Test
    public void scanThatTimesOutWithAStatusWindowOpenStillCompletesWhenStopped() {
        login("PAHO");
        advertise("22:00:00:00:00:04", "fentevel-lamp", 3, "E4E2E3E4E5E6", false);
        boolean[] finished = {false};
        startScan(100, new ArrayList<>(), finished);
        // the scan's time runs out while the device's 250 ms status window is open
        idle(150);
        assertFalse(finished[0]);
        FentevelSDK.startTask(FentevelSDK.stopScan().build());
        idle(500);
        assertTrue(finished[0]);
    }

    @Test
    public void connectedDeviceTakesDataPointsOverBleAndReportsBack() {
        login("PAHO");
        syncDevices();
        BleDeviceStub lamp = advertise("22:00:00:00:00:11", "fentevel-lamp", 3, "A1B2C3D4E5F6", true);
        // The MAC is given without separators and the BLE way is chosen. The listener's result
        // must be the very GWDevice cached by the earlier sync, not another instance.
        Result<GWDevice> connected = run(l -> FentevelSDK.connectDevice().setMac("A1B2C3D4E5F6")
                .setWay(FentevelConnectDeviceTask.BLE_WAY).setListener(l).build());
        GWDevice device = FentevelSDK.devices().getDeviceByMac("A1B2C3D4E5F6");
        assertSame(device, connected.value);
        // After the BLE connect, the cached device carries a BLE device.
        assertNotNull(device.getBleDevice());

        DataPoint power = new DataPoint();
        power.setId(1);
        power.setValue(true);
        // Data point 1 set to true over BLE is checked in three places, all keyed by the string
        // "1": the report in updates, the stub's own properties and the cached device's data
        // points.
        Result<GWDevice> set = run(l -> FentevelSDK.setDataPoints().setGWDevice(device)
                .setDataPoints(Collections.singletonList(power)).setWay(FentevelSetDataPointTask.BLE_WAY)
                .setListener(l).build());
        assertNull(set.error);
        // updates is filled by the listener that init registers. The report can arrive after the
        // task has completed, hence the wait.
        await(() -> !updates.isEmpty(), 5000);
        assertEquals(true, updates.get(0).get("1"));
        assertEquals(true, lamp.properties().get("1"));
        assertEquals(true, device.getDataPoints().get("1"));
    }

    @Test
    public void wrongWifiPasswordEndsProvisioningWithCredentialError() {
        login("PAHO");
        BleDeviceStub device = advertise("22:00:00:00:00:21", "fentevel-lamp", 3, "C9C2C3C4C5C6", false);
        // The stub is given the password "wrong". The task ends with WIFI_CREDENTIAL_INVALID
        // carrying native code "2", and the device does not go online.
        Result<GWDevice> added = run(l -> FentevelSDK.addDevice().setProductKey("pkLamp").setMac("C9C2C3C4C5C6")
                .setSSID("home-wifi").setPassword("wrong").setTimeZone("+08:00").setListener(l).build());
        assertEquals(FentevelErrorCode.ErrorCode.WIFI_CREDENTIAL_INVALID.getSdkCode(), added.error.getSdkCode());
        assertEquals("2", added.error.getNativeCode());
        assertFalse(device.isOnline());
    }

    @Test
    public void wifiListQueryEndsAtTheHiddenMtuKeyOnV51AndIsRefusedOnLegacyDevices() {
        // Only init runs, so both queries are made with no user logged in.
        init("AWS");
        advertise("22:00:00:00:00:31", "fentevel-v51", 4, "F4F2F3F4F5F6", false);
        advertise("22:00:00:00:00:32", "fentevel-lamp", 3, "F3F2F3F4F5F6", false);
        // The protocol-type-4 device's query ends in PROVISION_MTU_ACK_TIMEOUT, while the type-3
        // device's query is refused with INVALID_PARAMETER.
        assertEquals(FentevelErrorCode.ErrorCode.PROVISION_MTU_ACK_TIMEOUT.getSdkCode(), queryWifiList("F4F2F3F4F5F6"));
        assertEquals(FentevelErrorCode.ErrorCode.INVALID_PARAMETER.getSdkCode(), queryWifiList("F3F2F3F4F5F6"));
        // Releasing the session of the refused device leaves BleDeviceManager with no current
        // device.
        FentevelSDK.releaseProvisioningWifiListSession("F3F2F3F4F5F6");
        assertNull(BleDeviceManager.getInstance().getCurBleDevice());
    }

    @Test
    public void provisioningConnectThatFailsReportsTheFailureOnce() {
        init("AWS");
        advertise("22:00:00:00:00:33", "fentevel-v51", 4, "F5F2F3F4F5F6", false);
        List<String> outcomes = new CopyOnWriteArrayList<>();
        // Calls the manager directly with a type-4 stub. The second argument is the boolean true.
        BleDeviceManager.getInstance().connectForConfig("F5F2F3F4F5F6", true, new BleDeviceManager.ConfigConnectCallback() {
            @Override
            public void onReady(String nowBle) {
                outcomes.add("ready");
            }

            @Override
            public void onFailed(String errorMsg) {
                outcomes.add("failed");
            }
        });
        // After the first outcome, 40 s of looper time are idled so that any later callback would
        // also land. outcomes must then hold exactly one "failed" and no "ready".
        await(() -> !outcomes.isEmpty(), 10_000);
        idle(40_000);
        assertEquals(Collections.singletonList("failed"), outcomes);
    }

    /** Starts a scan that collects what it reports and marks when it completes. */
    private static void startScan(long totalTimeout, List<BleDevice> found, boolean[] finished) {
        // The one-element boolean array serves as a flag that the anonymous listener can set and
        // await can poll.
        FentevelSDK.startTask(FentevelSDK.scanDevices().setTotalTimeout(totalTimeout).setScanDeviceListener(
                new FentevelScanDeviceListener() {
                    @Override
                    public void onScanResult(BleDevice bleDevice) {
                        found.add(bleDevice);
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(Object result) {
                        finished[0] = true;
                    }

                    @Override
                    public void onError(FentevelErrorCode error) {
                        // Any scan error fails the test at once instead of counting as completion.
                        fail(error.getErrorMsg());
                    }
                }).build());
    }

    /**
     * Returns either "networks:" followed by the number of networks found, or the error's SDK
     * code, so callers compare a single string with ErrorCode.getSdkCode(). If neither callback
     * comes within 10 s, await fails the test.
     */
    private String queryWifiList(String wifiMac) {
        // Stays null until one of the callbacks fires, which is what await polls for.
        AtomicReference<String> outcome = new AtomicReference<>();
        FentevelSDK.queryProvisioningWifiList(wifiMac, new BleDeviceManager.ProvisioningWifiListCallback() {
            @Override
            public void onSuccess(List<ProvisioningWifiNetwork> networks) {
                outcome.set("networks:" + networks.size());
            }

            @Override
            public void onFailed(FentevelErrorCode error) {
                outcome.set(error.getSdkCode());
            }
        });
        await(() -> outcome.get() != null, 10_000);
        return outcome.get();
    }
}

/*
 * Robolectric tests that drive the BleManager singleton against two advertising stubs on the main
 * looper's virtual clock. setUp enables the shadow adapter, initialises the manager and advertises
 * a lamp and a plug whose names let a name rule tell them apart. One test checks how a scan ends,
 * either by its timeout or by cancelScan. The other scans for the lamp, connects, asks for an MTU,
 * enables notification, writes one encrypted packet, reads the returned reply and disconnects,
 * checking the order of every callback.
 */
package com.fentevel.sdk.core.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.fentevel.sdk.core.ble.callback.BleGattCallback;
import com.fentevel.sdk.core.ble.callback.BleMtuChangedCallback;
import com.fentevel.sdk.core.ble.callback.BleNotifyCallback;
import com.fentevel.sdk.core.ble.callback.BleScanCallback;
import com.fentevel.sdk.core.ble.callback.BleWriteCallback;
import com.fentevel.sdk.core.ble.data.BleDevice;
import com.fentevel.sdk.core.ble.exception.BleException;
import com.fentevel.sdk.core.ble.scan.BleScanRuleConfig;
import com.fentevel.sdk.core.utils.Utils;
import com.fentevel.sdk.v5.constant.FentevelConstants;
import com.fentevel.stubs.ble.BleDeviceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    /**
     * The singleton is shared by both tests, so each test sets its own scan rule before scanning.
     */
    private final BleManager ble = BleManager.getInstance();
    /**
     * Callback trace compared as a whole through toString. JUnit builds a new instance, and so a
     * new list, for each test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Stays null until onScanFinished runs, which is how the tests tell a running scan from a
     * finished one.
     */
    private List<BleDevice> finished;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Enables the Robolectric shadow of the system Bluetooth adapter before BleManager.init
        // uses it.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        ble.init(app);
        // Only this name contains "fentevel" when case is ignored, so the fuzzy rules in both
        // tests match the lamp and not the plug.
        new BleDeviceStub("33:00:00:00:00:01", "fentevel-lamp", 3, 0x1001, "A1A2A3A4A5A6", true, 0x41).advertise();
        new BleDeviceStub("33:00:00:00:00:02", "plug", 3, 0x1001, "A2A2A3A4A5A6", true, 0x41).advertise();
    }

    @Test
    public void scanEndsByItsTimeoutOrByCancelScanWithTheDevicesOfItsRule() {
        // "plug" lacks "fentevel", so only the lamp passes; the scan should end after 2000 ms.
        ble.initScanRule(new BleScanRuleConfig.Builder().setDeviceName(true, "FENTEVEL").setScanTimeOut(2000).build());
        ble.scan(scanCallback());
        // At 1900 ms of virtual time the timeout has not fired, and onScanning has reported the
        // lamp once.
        idle(1900);
        assertEquals("[started true, scanning fentevel-lamp]", events.toString());
        assertNull(finished);
        // Another 200 ms brings the clock to 2100 ms, past the 2000 ms timeout, so onScanFinished
        // delivers the lamp alone.
        idle(200);
        assertEquals(1, finished.size());

        finished = null;
        // With no names both stubs pass, and a timeout of 0 means the scan never ends by itself.
        ble.initScanRule(new BleScanRuleConfig.Builder().setScanTimeOut(0).build());
        ble.scan(scanCallback());
        // A full virtual minute passes without onScanFinished.
        idle(60_000);
        assertNull(finished);
        // cancelScan ends the scan, and idle(0) runs the finishing callback, which carries both
        // devices.
        ble.cancelScan();
        idle(0);
        assertEquals(2, finished.size());
    }

    @Test
    public void connectedDeviceNotifiesWritesRefusesALargerMtuAndDisconnects() {
        // Leaves "started true" and "scanning fentevel-lamp" in events; the final check skips only
        // the first of these.
        BleDevice lamp = scanOne();
        List<BleDevice> seen = new ArrayList<>();
        ble.connect(lamp, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                events.add("start");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                events.add("fail " + exception.getDescription());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                seen.add(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                seen.add(device);
                events.add("disconnected active=" + isActiveDisConnected);
            }
        });
        // Runs the queued connection callbacks. onConnectSuccess must hand back the very object
        // that was passed to connect.
        idle(0);
        assertSame(lamp, seen.get(0));
        assertTrue(ble.isConnected(lamp));

        // The stub refuses 512, so only onSetMTUFailure should fire.
        ble.setMtu(lamp, 512, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                events.add("mtu refused");
            }

            @Override
            public void onMtuChanged(int mtu) {
                events.add("mtu " + mtu);
            }
        });
        List<byte[]> changes = new ArrayList<>();
        ble.notify(lamp, FentevelConstants.Ble.DATA_SERVICE_UUID.toString(),
                FentevelConstants.Ble.DATA_NOTIFY_CHARACTERISTIC_UUID.toString(), new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        events.add("notify");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        events.add("notify fail");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        changes.add(data);
                    }
                });
        // One idle runs both the MTU and the notify callbacks, and they land in events in the
        // order they were requested.
        idle(0);
        // one control message in a single short packet: [random][index][cipher]
        byte[] cipher = Utils.toBytes(Utils.xorEncrypt("{\"data\":{}}", StandardCharsets.UTF_8, "41"));
        // Two header bytes come before the cipher: byte 0 stays 0 and byte 1 is set to 1.
        byte[] packet = new byte[cipher.length + 2];
        packet[1] = 1;
        System.arraycopy(cipher, 0, packet, 2, cipher.length);
        // Expected to be reported as a single written packet, 1/1.
        ble.write(lamp, FentevelConstants.Ble.DATA_SERVICE_UUID.toString(),
                FentevelConstants.Ble.DATA_WRITE_CHARACTERISTIC_UUID.toString(), packet, false, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        events.add("written " + current + "/" + total);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        events.add("write fail");
                    }
                });
        idle(0);
        // The stub answers the write with exactly one notification.
        assertEquals(1, changes.size());
        // Drops the first four hex digits, the two header bytes, then decrypts with key 41. The
        // text is trimmed before it is compared.
        String reply = Utils.xorDecrypt(Utils.getHexBinString(changes.get(0)).substring(4), StandardCharsets.UTF_8, "41");
        assertEquals("{\"data\":{}}", reply.trim());

        // The app requests this disconnect, so onDisConnected should report active=true and pass
        // the same BleDevice.
        ble.disconnect(lamp);
        idle(0);
        assertSame(lamp, seen.get(1));
        assertFalse(ble.isConnected(lamp));
        // subList drops "started true" from scanOne, leaving the whole callback order of the
        // connection.
        assertEquals("[scanning fentevel-lamp, start, mtu refused, notify, written 1/1, disconnected active=true]",
                events.subList(1, events.size()).toString());
    }

    /**
     * Scans with a fuzzy rule that has no timeout, cancels at once and returns the first device
     * found, the lamp, since the rule excludes the plug.
     */
    private BleDevice scanOne() {
        ble.initScanRule(new BleScanRuleConfig.Builder().setDeviceName(true, "fentevel").setScanTimeOut(0).build());
        ble.scan(scanCallback());
        idle(0);
        ble.cancelScan();
        idle(0);
        return finished.get(0);
    }

    private BleScanCallback scanCallback() {
        return new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                events.add("started " + success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                events.add("scanning " + bleDevice.getName());
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                finished = scanResultList;
            }
        };
    }

    /**
     * Advances the main looper's virtual clock by millis and runs every task due by then; 0 runs
     * only the tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

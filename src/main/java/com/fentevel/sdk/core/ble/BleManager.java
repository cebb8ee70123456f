/*
 * The SDK's BLE layer over android.bluetooth: scanning with a name rule and a timeout, GATT
 * connections kept in a table by BLE address, MTU requests, notifications and writes. Every
 * operation runs on the main thread (it is posted there when called from another thread) and every
 * callback is posted to the main looper, so callers never see a callback inside their own call.
 * A connection counts as connected once its services are discovered; the same BleDevice object
 * then reaches onConnectSuccess and, later, onDisConnected.
 */
package com.fentevel.sdk.core.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.fentevel.sdk.core.ble.callback.BleGattCallback;
import com.fentevel.sdk.core.ble.callback.BleMtuChangedCallback;
import com.fentevel.sdk.core.ble.callback.BleNotifyCallback;
import com.fentevel.sdk.core.ble.callback.BleScanCallback;
import com.fentevel.sdk.core.ble.callback.BleWriteCallback;
import com.fentevel.sdk.core.ble.data.BleDevice;
import com.fentevel.sdk.core.ble.data.BleScanState;
import com.fentevel.sdk.core.ble.exception.OtherException;
import com.fentevel.sdk.core.ble.exception.TimeoutException;
import com.fentevel.sdk.core.ble.scan.BleScanRuleConfig;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.core.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BleManager is a singleton created lazily through Holder. Before init, bluetoothAdapter is null,
 * so scans report onScanStarted(false) and connects fail through their callbacks.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * notify writes ENABLE_NOTIFICATION_VALUE to this descriptor, when the characteristic has one,
     * to switch notifications on.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * If no onMtuChanged arrives within this time, the request ends with
     * onSetMTUFailure(TimeoutException).
     */
    private static final long MTU_TIMEOUT_MS = 3000;

    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The default rule comes from an empty builder until initScanRule replaces it. It supplies the
     * name match, the scan timeout and the autoConnect flag.
     */
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    /**
     * Packet size in bytes for split writes. setSplitWriteNum ignores zero and negative values, so
     * it stays positive.
     */
    private int splitWriteNum = 20;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Connected devices by BLE address; read from any thread, changed on the main thread only. */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    /**
     * scanState and the fields below it are read and changed on the main thread only.
     */
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BleScanCallback scanCallback;
    private ScanCallback leScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    /**
     * A single Runnable instance, so finishScan can cancel the pending timeout with
     * removeCallbacks.
     */
    private final Runnable scanTimeoutRunnable = this::finishScan;

    private BleManager() {
    }

    private static class Holder {
        private static final BleManager INSTANCE = new BleManager();
    }

    public static BleManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init(Application application) {
        context = application;
        BluetoothManager bluetoothManager =
                (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no BluetoothManager, the adapter stays null and isBlueEnable returns false.
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        this.scanRuleConfig = config;
    }

    public void setSplitWriteNum(int num) {
        if (num > 0) {
            this.splitWriteNum = num;
        }
    }

    // ===== scan =====

    public void scan(final BleScanCallback callback) {
        runOnMain(() -> startScan(callback));
    }

    private void startScan(BleScanCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        // A second scan while one is running is answered with onScanStarted(false), and the
        // running scan is left untouched.
        if (scanner == null || scanState == BleScanState.STATE_SCANNING) {
            FentevelLogUtil.e(TAG, "scan not started, scanner=" + scanner + ", state=" + scanState);
            mainHandler.post(() -> callback.onScanStarted(false));
            return;
        }
        scanState = BleScanState.STATE_SCANNING;
        scanCallback = callback;
        scanResults.clear();
        final ScanCallback leCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Each result is posted with its own ScanCallback as the source, so
                // handleScanResult can drop results from a scan that has already ended or been
                // replaced.
                mainHandler.post(() -> handleScanResult(this, result));
            }

            @Override
            public void onScanFailed(int errorCode) {
                FentevelLogUtil.e(TAG, "scan failed, errorCode=" + errorCode);
                mainHandler.post(() -> {
                    // A failure from an older scan's callback is ignored once a newer scan has
                    // taken its place.
                    if (leScanCallback == this) {
                        finishScan();
                    }
                });
            }
        };
        leScanCallback = leCallback;
        // Posted ahead of the results the scanner may deliver at once; it reads the flag when it
        // runs, after the start below has succeeded or failed.
        final boolean[] refused = {false};
        mainHandler.post(() -> callback.onScanStarted(!refused[0]));
        try {
            scanner.startScan(leCallback);
        } catch (SecurityException e) {
            FentevelLogUtil.e(TAG, "scan refused: " + e.getMessage());
            // Setting refused makes the already posted onScanStarted report false. scanCallback is
            // cleared, so no onScanFinished follows a refused scan.
            refused[0] = true;
            scanState = BleScanState.STATE_IDLE;
            scanCallback = null;
            leScanCallback = null;
            return;
        }
        // A timeout of zero or less posts nothing, so the scan runs until cancelScan or a scan
        // failure.
        if (scanRuleConfig.getScanTimeOut() > 0) {
            mainHandler.postDelayed(scanTimeoutRunnable, scanRuleConfig.getScanTimeOut());
        }
    }

    private void handleScanResult(ScanCallback source, ScanResult result) {
        // Drops results that were posted before the scan they belong to was finished.
        if (source != leScanCallback) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        // The advertised name is preferred, with the device's cached name as the fallback. The
        // result can be null, and matchesName then decides.
        String name = record != null && record.getDeviceName() != null
                ? record.getDeviceName() : result.getDevice().getName();
        if (!scanRuleConfig.matchesName(name)) {
            return;
        }
        BleDevice bleDevice = new BleDevice(result.getDevice(), name, record != null ? record.getBytes() : null);
        BleScanCallback callback = scanCallback;
        // onLeScan fires for every matching advertisement, including repeats. onScanning fires
        // only for the first one from each MAC. For example, three advertisements from one MAC
        // give three onLeScan calls and one onScanning call.
        callback.onLeScan(bleDevice);
        // onLeScan may have ended the scan.
        if (source != leScanCallback) {
            return;
        }
        // Duplicates are found by a linear search of this scan's results, by MAC.
        for (BleDevice known : scanResults) {
            if (known.getMac().equals(bleDevice.getMac())) {
                return;
            }
        }
        scanResults.add(bleDevice);
        callback.onScanning(bleDevice);
    }

    public void cancelScan() {
        runOnMain(() -> {
            if (scanState == BleScanState.STATE_SCANNING) {
                finishScan();
            }
        });
    }

    /**
     * The scan timeout, cancelScan and a scan failure all end the scan here.
     */
    private void finishScan() {
        mainHandler.removeCallbacks(scanTimeoutRunnable);
        scanState = BleScanState.STATE_IDLE;
        BluetoothLeScanner scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner != null && leScanCallback != null) {
            try {
                // A RuntimeException from stopScan is logged and ignored, so the state is still
                // reset and the callback still gets its results.
                scanner.stopScan(leScanCallback);
            } catch (RuntimeException e) {
                FentevelLogUtil.e(TAG, "stopScan failed: " + e.getMessage());
            }
        }
        leScanCallback = null;
        final BleScanCallback callback = scanCallback;
        scanCallback = null;
        // A copy is taken because the next scan clears scanResults, possibly before this posted
        // onScanFinished runs.
        final List<BleDevice> found = new ArrayList<>(scanResults);
        if (callback != null) {
            mainHandler.post(() -> callback.onScanFinished(found));
        }
    }

    // ===== connection =====

    public void connect(String mac, BleGattCallback callback) {
        runOnMain(() -> {
            if (bluetoothAdapter == null) {
                mainHandler.post(() -> callback.onConnectFail(null, new OtherException("Bluetooth not supported!")));
                return;
            }
            // A device made from an address has no scan record, and its name may be null.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            startConnect(new BleDevice(device, device.getName(), null), callback);
        });
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        runOnMain(() -> startConnect(bleDevice, callback));
    }

    private void startConnect(BleDevice bleDevice, BleGattCallback callback) {
        if (!isBlueEnable()) {
            mainHandler.post(() -> callback.onConnectFail(bleDevice, new OtherException("Bluetooth not enable!")));
            return;
        }
        // onStartConnect is posted ahead of any GATT event for this connection, so it reaches the
        // callback first.
        mainHandler.post(callback::onStartConnect);
        // The connection enters the table only once services are discovered. Until then
        // isConnected is false and GATT operations on it fail.
        Connection connection = new Connection(bleDevice, callback);
        // autoConnect comes from the scan rule, and the transport is forced to LE.
        connection.gatt = bleDevice.getDevice().connectGatt(context, scanRuleConfig.isAutoConnect(),
                connection.gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (connection.gatt == null) {
            mainHandler.post(() -> callback.onConnectFail(bleDevice, new OtherException("GATT connect exception occurred!")));
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        // This reads the concurrent map directly without posting, so it can lag behind GATT events
        // that are still queued.
        return connectionOf(bleDevice) != null;
    }

    public void disconnect(BleDevice bleDevice) {
        runOnMain(() -> {
            Connection connection = connectionOf(bleDevice);
            if (connection != null) {
                // This only requests the disconnect. Removal from the table and onDisConnected
                // come when the disconnected state arrives.
                connection.disconnect();
            }
        });
    }

    public void disconnectAllDevice() {
        runOnMain(() -> {
            for (Connection connection : new ArrayList<>(connections.values())) {
                connection.disconnect();
            }
        });
    }

    // ===== GATT operations =====

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        runOnMain(() -> {
            Connection connection = connectionOf(bleDevice);
            if (connection == null) {
                mainHandler.post(() -> callback.onSetMTUFailure(new OtherException("device is not connected")));
                return;
            }
            // Only one MTU request is tracked per connection. A new request replaces the callback,
            // so an earlier request's timeout then finds a different callback and does nothing.
            connection.mtuCallback = callback;
            connection.mtuTimeout = () -> {
                if (connection.mtuCallback == callback) {
                    connection.mtuCallback = null;
                    callback.onSetMTUFailure(new TimeoutException());
                }
            };
            mainHandler.postDelayed(connection.mtuTimeout, MTU_TIMEOUT_MS);
            // A refused request is reported at once, and its pending timeout is removed so it
            // cannot report a second failure.
            if (!connection.gatt.requestMtu(mtu)) {
                connection.clearMtuRequest();
                mainHandler.post(() -> callback.onSetMTUFailure(new OtherException("gatt requestMtu fail")));
            }
        });
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                       BleNotifyCallback callback) {
        runOnMain(() -> {
            Connection connection = connectionOf(bleDevice);
            BluetoothGattCharacteristic characteristic = connection != null
                    ? connection.characteristic(serviceUuid, characteristicUuid) : null;
            // A missing connection, an unknown service or characteristic, and a characteristic
            // without the notify property all end with the same failure.
            if (characteristic == null
                    || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                mainHandler.post(() -> callback.onNotifyFailure(new OtherException("this characteristic not support notify!")));
                return;
            }
            if (!connection.gatt.setCharacteristicNotification(characteristic, true)) {
                mainHandler.post(() -> callback.onNotifyFailure(new OtherException("gatt setCharacteristicNotification fail")));
                return;
            }
            UUID uuid = characteristic.getUuid();
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // Without a configuration descriptor, the callback is registered and succeeds at once,
            // with no write to confirm.
            if (descriptor == null) {
                connection.notifyCallbacks.put(uuid, callback);
                mainHandler.post(callback::onNotifySuccess);
                return;
            }
            // The callback stays pending until onDescriptorWrite confirms the write. Only then
            // does it receive notifications.
            connection.pendingNotifyCallbacks.put(uuid, callback);
            if (!writeDescriptor(connection.gatt, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                connection.pendingNotifyCallbacks.remove(uuid);
                mainHandler.post(() -> callback.onNotifyFailure(new OtherException("gatt writeDescriptor fail")));
            }
        });
    }

    /**
     * Writes the data as one packet, or in packets of the split-write size when
     * useSplitWriteOneByOne is set; onWriteSuccess follows each packet.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      boolean useSplitWriteOneByOne, BleWriteCallback callback) {
        runOnMain(() -> {
            Connection connection = connectionOf(bleDevice);
            BluetoothGattCharacteristic characteristic = connection != null
                    ? connection.characteristic(serviceUuid, characteristicUuid) : null;
            if (characteristic == null) {
                mainHandler.post(() -> callback.onWriteFailure(new OtherException("this characteristic not support write!")));
                return;
            }
            if (data == null || data.length == 0) {
                mainHandler.post(() -> callback.onWriteFailure(new OtherException("the data to be written is empty")));
                return;
            }
            List<byte[]> packets = new ArrayList<>();
            // For example, 45 bytes split by 20 give packets of 20, 20 and 5 bytes and
            // onWriteSuccess calls with (1,3), (2,3) and (3,3). Without splitting, one 45-byte
            // packet gives (1,1).
            int size = useSplitWriteOneByOne ? splitWriteNum : data.length;
            for (int offset = 0; offset < data.length; offset += size) {
                packets.add(Utils.subByte(data, offset, Math.min(size, data.length - offset)));
            }
            WriteJob job = new WriteJob(connection, characteristic, packets, callback);
            // Jobs are keyed by characteristic UUID. A later write to the same characteristic
            // replaces this entry, and confirmations then go to the newer job.
            connection.writeJobs.put(characteristic.getUuid(), job);
            job.writeNext();
        });
    }

    @SuppressWarnings("deprecation")
    private static boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value) {
        // On API 33 and later, the call returns a status code. Older levels set the value on the
        // descriptor object and then write it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        }
        return descriptor.setValue(value) && gatt.writeDescriptor(descriptor);
    }

    @SuppressWarnings("deprecation")
    private static boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeCharacteristic(characteristic, value, characteristic.getWriteType())
                    == BluetoothStatusCodes.SUCCESS;
        }
        return characteristic.setValue(value) && gatt.writeCharacteristic(characteristic);
    }

    private Connection connectionOf(BleDevice bleDevice) {
        return bleDevice != null ? connections.get(bleDevice.getMac()) : null;
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the work runs inline, but its callbacks are still posted, so they
        // never run inside the caller's call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** One packet sequence written to one characteristic, a packet after each write confirmation. */
    private final class WriteJob {
        private final Connection connection;
        private final BluetoothGattCharacteristic characteristic;
        private final List<byte[]> packets;
        private final BleWriteCallback callback;
        private int index;

        WriteJob(Connection connection, BluetoothGattCharacteristic characteristic, List<byte[]> packets,
                 BleWriteCallback callback) {
            this.connection = connection;
            this.characteristic = characteristic;
            this.packets = packets;
            this.callback = callback;
        }

        void writeNext() {
            // Writes the packet at index. index advances only when onWritten confirms it, so
            // exactly one packet is in flight at a time.
            if (!writeCharacteristic(connection.gatt, characteristic, packets.get(index))) {
                // The two-argument remove leaves the entry alone if a newer job has already
                // replaced this one.
                connection.writeJobs.remove(characteristic.getUuid(), this);
                mainHandler.post(() -> callback.onWriteFailure(new OtherException("gatt writeCharacteristic fail")));
            }
        }

        void onWritten(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connection.writeJobs.remove(characteristic.getUuid(), this);
                callback.onWriteFailure(new OtherException("gatt write fail, status=" + status));
                return;
            }
            // index becomes the count of packets written. For example, after the last of three
            // packets it is 3, which equals the size, so done is true.
            byte[] justWrite = packets.get(index++);
            boolean done = index >= packets.size();
            // Removed before the callback, which may start the next write on this characteristic.
            if (done) {
                connection.writeJobs.remove(characteristic.getUuid(), this);
            }
            callback.onWriteSuccess(index, packets.size(), justWrite);
            if (!done) {
                writeNext();
            }
        }
    }

    /** One GATT connection and the operations waiting on it. */
    private final class Connection {
        private final BleDevice bleDevice;
        private final BleGattCallback callback;
        private BluetoothGatt gatt;
        private boolean connected;
        private boolean activeDisconnect;
        private BleMtuChangedCallback mtuCallback;
        private Runnable mtuTimeout;
        private final Map<UUID, BleNotifyCallback> pendingNotifyCallbacks = new HashMap<>();
        private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        private final Map<UUID, WriteJob> writeJobs = new HashMap<>();

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            // UUID.fromString throws IllegalArgumentException on a malformed UUID string, and the
            // exception escapes to the posted task.
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service != null ? service.getCharacteristic(UUID.fromString(characteristicUuid)) : null;
        }

        void disconnect() {
            // The flag reaches onDisConnected so the callback can tell a requested disconnect from
            // one caused by the link.
            activeDisconnect = true;
            gatt.disconnect();
        }

        void clearMtuRequest() {
            mtuCallback = null;
            if (mtuTimeout != null) {
                // Removes the pending timeout so a finished request cannot also report a timeout.
                mainHandler.removeCallbacks(mtuTimeout);
                mtuTimeout = null;
            }
        }

        private void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // A link that is up still counts as a failure if service discovery cannot start.
                // The connection is closed and never enters the table.
                if (!gatt.discoverServices()) {
                    gatt.close();
                    callback.onConnectFail(bleDevice, new OtherException("GATT discover services exception occurred!"));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT is closed on every disconnect. A link that never finished discovery is
                // reported as a connect failure with the status.
                gatt.close();
                if (connected) {
                    connected = false;
                    // The two-argument remove keeps a newer connection for the same address in the
                    // table.
                    connections.remove(bleDevice.getMac(), this);
                    clearMtuRequest();
                    callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                } else {
                    callback.onConnectFail(bleDevice, new OtherException("GATT connect failed, status=" + status));
                }
            }
        }

        private void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close();
                callback.onConnectFail(bleDevice, new OtherException("GATT discover services fail, status=" + status));
                return;
            }
            connected = true;
            // A newer connection to the same address replaces the older one, whose GATT is closed
            // here. It is no longer reachable through the table.
            Connection previous = connections.put(bleDevice.getMac(), this);
            if (previous != null && previous != this) {
                previous.gatt.close();
            }
            callback.onConnectSuccess(bleDevice, gatt, status);
        }

        private void onMtuChanged(int mtu, int status) {
            BleMtuChangedCallback mtuChangedCallback = mtuCallback;
            // MTU events that arrive after a timeout or failure, or without a request, are
            // ignored.
            if (mtuChangedCallback == null) {
                return;
            }
            clearMtuRequest();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuChangedCallback.onMtuChanged(mtu);
            } else {
                mtuChangedCallback.onSetMTUFailure(new OtherException("MTU change refused, status=" + status));
            }
        }

        private void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            // Removing the entry ensures each pending notify callback gets exactly one answer.
            // Descriptor writes nobody waits for are ignored.
            BleNotifyCallback notifyCallback = pendingNotifyCallbacks.remove(uuid);
            if (notifyCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyCallbacks.put(uuid, notifyCallback);
                notifyCallback.onNotifySuccess();
            } else {
                notifyCallback.onNotifyFailure(new OtherException("gatt writeDescriptor fail, status=" + status));
            }
        }

        private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // GATT callbacks arrive on a Binder thread. Posting them keeps every change to the
                // connection's state on the main thread.
                mainHandler.post(() -> Connection.this.onConnectionStateChange(gatt, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mainHandler.post(() -> Connection.this.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                mainHandler.post(() -> Connection.this.onMtuChanged(mtu, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                mainHandler.post(() -> Connection.this.onDescriptorWrite(descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                mainHandler.post(() -> {
                    // Write confirmations for a characteristic with no job in the table are
                    // dropped.
                    WriteJob job = writeJobs.get(characteristic.getUuid());
                    if (job != null) {
                        job.onWritten(status);
                    }
                });
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Copied now: the characteristic's value changes with the next notification.
                byte[] value = characteristic.getValue() != null ? characteristic.getValue().clone() : new byte[0];
                mainHandler.post(() -> {
                    // Notifications reach only callbacks that were confirmed through
                    // onNotifySuccess. Pending ones receive nothing yet.
                    BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
                    if (notifyCallback != null) {
                        notifyCallback.onCharacteristicChanged(value);
                    }
                });
            }
        };
    }
}

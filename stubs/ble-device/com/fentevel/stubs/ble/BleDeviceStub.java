/*
 * STAND-IN for a Fentevel Wi-Fi + BLE device, built on Robolectric's BLE shadows. It advertises
 * (ShadowBluetoothLeScanner.addScanResult) a name containing "fentevel" and manufacturer data
 * with its protocol type at ff[2], PID at ff[3..4], Wi-Fi MAC at ff[13..18], client status at
 * ff[19] (0x03 not configured, 0x01 configured) and its XOR key at ff[len-4], zero-padded to 62
 * bytes like a real scan record. When the SDK connects (ShadowBluetoothDevice's connection
 * interceptor) it serves the data service (ee01: notify ee02, write ee03) and the provisioning
 * service (ff01: notify ff02, write ff03), keeps MTU 23 by refusing a larger one, and reassembles
 * and decrypts what the SDK writes with the SDK's own Utils. On ff03 it answers 30005 with 30006
 * (RC 0, RC 2 for a wrong Wi-Fi password, RC 3 for a network it does not see), then comes online
 * at the cloud's broker under its certificate's device name and sends 30011; when the certificate
 * names the AWS platform it waits for 30009 first. On ee03 it applies control and answers with a
 * report on ee02. A device with protocol type 4 stands for a V5.1 device: it takes the connection
 * but speaks no V5.1 framing.
 */
package com.fentevel.stubs.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fentevel.sdk.core.utils.Utils;
import com.fentevel.sdk.v5.constant.FentevelConstants;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BleDeviceStub {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** ATT payload at MTU 23: a shorter packet ends a message. */
    private static final int PACKET_LIMIT = 20;
    private static final int CHUNK = PACKET_LIMIT - 2;
    private static final int SCAN_RECORD_SIZE = 62;

    private final String bleAddress;
    private final String name;
    private final int protocolType;
    private final int pid;
    private final String wifiMac;
    private final boolean configured;
    private final String keyHex;
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private String visibleSsid = "home-wifi";
    private String wifiPassword = "wifi-pass";

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Map<UUID, BluetoothGattCharacteristic> notifyCharacteristics = new HashMap<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final Map<UUID, ByteArrayOutputStream> incoming = new HashMap<>();
    private JsonObject certificate;
    private MqttClient mqtt;

    public BleDeviceStub(String bleAddress, String name, int protocolType, int pid, String wifiMac,
                         boolean configured, int key) {
        this.bleAddress = bleAddress;
        this.name = name;
        this.protocolType = protocolType;
        this.pid = pid;
        this.wifiMac = wifiMac;
        this.configured = configured;
        this.keyHex = String.format("%02X", key);
    }

    /** The Wi-Fi network the device sees and the password that opens it. */
    public BleDeviceStub withWifi(String ssid, String password) {
        this.visibleSsid = ssid;
        this.wifiPassword = password;
        return this;
    }

    public Map<String, Object> properties() {
        return properties;
    }

    public boolean isOnline() {
        return mqtt != null && mqtt.isConnected();
    }

    /** Starts advertising in the current Robolectric environment; the adapter must be on. */
    public BleDeviceStub advertise() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(bleAddress);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -55, System.nanoTime()));
        return this;
    }

    /** Leaves the cloud's broker. */
    public void close() {
        try {
            if (mqtt != null) {
                mqtt.disconnectForcibly(1000);
                mqtt.close();
            }
        } catch (MqttException ignored) {
        }
        mqtt = null;
    }

    private byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] ff = new byte[24];
        ff[0] = 0x46;
        ff[1] = 0x54;
        ff[2] = (byte) protocolType;
        ff[3] = (byte) (pid >> 8);
        ff[4] = (byte) pid;
        System.arraycopy(Utils.toBytes(wifiMac), 0, ff, 13, 6);
        ff[19] = (byte) (configured ? 0x01 : 0x03);
        ff[ff.length - 4] = Utils.toBytes(keyHex)[0];
        byte[] record = new byte[SCAN_RECORD_SIZE];
        int offset = 0;
        record[offset++] = 2;
        record[offset++] = 0x01;
        record[offset++] = 0x06;
        record[offset++] = (byte) (nameBytes.length + 1);
        record[offset++] = 0x09;
        System.arraycopy(nameBytes, 0, record, offset, nameBytes.length);
        offset += nameBytes.length;
        record[offset++] = (byte) (ff.length + 1);
        record[offset++] = (byte) 0xFF;
        System.arraycopy(ff, 0, record, offset, ff.length);
        return record;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        gatt = newGatt;
        app = shadowGatt.getGattCallback();
        notifying.clear();
        incoming.clear();
        addService(shadowGatt, FentevelConstants.Ble.DATA_SERVICE_UUID,
                FentevelConstants.Ble.DATA_NOTIFY_CHARACTERISTIC_UUID, FentevelConstants.Ble.DATA_WRITE_CHARACTERISTIC_UUID);
        addService(shadowGatt, FentevelConstants.Ble.CONFIG_SERVICE_UUID,
                FentevelConstants.Ble.CONFIG_NOTIFY_CHARACTERISTIC_UUID, FentevelConstants.Ble.CONFIG_WRITE_CHARACTERISTIC_UUID);
        shadowGatt.setGattCallback(new DeviceSide());
        newGatt.connect();
    }

    private void addService(ShadowBluetoothGatt shadowGatt, UUID serviceUuid, UUID notifyUuid, UUID writeUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        notifyCharacteristics.put(notifyUuid, notify);
    }

    /** Sits between the shadow GATT and the app's callback: the device's side of the link. */
    private final class DeviceSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // The device keeps the default MTU and refuses a larger one.
            app.onMtuChanged(g, 23, mtu > 23 ? BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED : status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying.add(descriptor.getCharacteristic().getUuid());
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            if (protocolType != FentevelConstants.BleProtocolType.COMBO_WIFI_V51) {
                mainHandler.post(() -> receive(characteristic.getUuid(), packet));
            }
        }
    }

    private void receive(UUID channel, byte[] packet) {
        ByteArrayOutputStream buffer = incoming.computeIfAbsent(channel, key -> new ByteArrayOutputStream());
        if (packet[1] == 1) {
            buffer.reset();
        }
        buffer.write(packet, 2, packet.length - 2);
        if (packet.length >= PACKET_LIMIT) {
            return;
        }
        String text = Utils.xorDecrypt(Utils.getHexBinString(buffer.toByteArray()), StandardCharsets.UTF_8, keyHex);
        buffer.reset();
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        if (FentevelConstants.Ble.CONFIG_WRITE_CHARACTERISTIC_UUID.equals(channel)) {
            onProvisioning(message);
        } else if (FentevelConstants.Ble.DATA_WRITE_CHARACTERISTIC_UUID.equals(channel)) {
            onControl(message);
        }
    }

    private void onProvisioning(JsonObject message) {
        int cid = message.get("CID").getAsInt();
        if (cid == FentevelConstants.ConfigNetworkCID.CONFIG_NETWORK_SEND) {
            JsonObject wifi = message.getAsJsonObject("PL");
            int rc = !visibleSsid.equals(wifi.get("SSID").getAsString()) ? 3
                    : !wifiPassword.equals(wifi.get("Password").getAsString()) ? 2 : 0;
            certificate = message.getAsJsonObject("DeviceCertificate");
            send(FentevelConstants.Ble.CONFIG_NOTIFY_CHARACTERISTIC_UUID, "{\"CID\":30006,\"RC\":" + rc + "}");
            boolean aws = certificate.get("Platform").getAsInt() == FentevelConstants.DeviceCertificatePlatform.AWS;
            if (rc == 0 && !aws) {
                goOnline(certificate.get("DM").getAsString(), certificate.get("DN").getAsString());
            }
        } else if (cid == FentevelConstants.ConfigNetworkCID.CONFIG_NETWORK_SEND_CER && certificate != null) {
            goOnline(message.get("domain").getAsString(), message.get("clientId").getAsString());
        }
    }

    /** Joins the cloud's broker as the certificate's device, then reports the result in 30011. */
    private void goOnline(String domain, String clientId) {
        int status = 1;
        try {
            close();
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(certificate.get("DN").getAsString());
            options.setPassword(certificate.get("DS").getAsString().toCharArray());
            mqtt = new MqttClient("tcp://" + domain, clientId, new MemoryPersistence());
            mqtt.connect(options);
        } catch (MqttException e) {
            status = 0;
        }
        send(FentevelConstants.Ble.CONFIG_NOTIFY_CHARACTERISTIC_UUID, "{\"CID\":30011,\"STATUS\":" + status + "}");
    }

    private void onControl(JsonObject message) {
        Map<String, Object> report = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : message.getAsJsonObject("data").entrySet()) {
            Object value = gson.fromJson(entry.getValue().getAsJsonObject().get("value"), Object.class);
            properties.put(entry.getKey(), value);
            report.put(entry.getKey(), Collections.singletonMap("value", value));
        }
        send(FentevelConstants.Ble.DATA_NOTIFY_CHARACTERISTIC_UUID, gson.toJson(Collections.singletonMap("data", report)));
    }

    /**
     * Encrypts and notifies a message in packets of [random][index][up to 18 bytes]. A message
     * whose last packet would be full gets a trailing blank, so that its last packet is short.
     */
    private void send(UUID notifyUuid, String json) {
        if (!notifying.contains(notifyUuid)) {
            return;
        }
        String text = json.getBytes(StandardCharsets.UTF_8).length % CHUNK == 0 ? json + " " : json;
        byte[] cipher = Utils.toBytes(Utils.xorEncrypt(text, StandardCharsets.UTF_8, keyHex));
        BluetoothGattCharacteristic characteristic = notifyCharacteristics.get(notifyUuid);
        int index = 1;
        for (int offset = 0; offset < cipher.length; offset += CHUNK, index++) {
            int length = Math.min(CHUNK, cipher.length - offset);
            byte[] packet = new byte[length + 2];
            packet[0] = 0x3C;
            packet[1] = (byte) index;
            System.arraycopy(cipher, offset, packet, 2, length);
            characteristic.setValue(packet);
            app.onCharacteristicChanged(gatt, characteristic, packet);
        }
    }
}

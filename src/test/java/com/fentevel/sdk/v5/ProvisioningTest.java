/*
 * Provisions a BLE stub through addDevice on each MQTT platform and checks the whole run: the
 * returned device, the stub going online, the owner recorded in the cloud, and the progress stages
 * in order. The progress listener appends each reported stage to stages. It is registered before
 * the task starts, and closeDevice removes it and closes the stub after the test.
 */
package com.fentevel.sdk.v5;

import static org.junit.Assert.*;

import com.fentevel.sdk.v5.listener.FentevelProvisioningProgressListener;
import com.fentevel.sdk.v5.model.FentevelProvisioningStage;
import com.fentevel.sdk.v5.model.GWDevice;
import com.fentevel.stubs.ble.BleDeviceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ProvisioningTest extends SdkTestSupport {
    private final String platform;
    private final List<FentevelProvisioningStage> stages = new CopyOnWriteArrayList<>();
    private BleDeviceStub device;

    public ProvisioningTest(String platform) {
        this.platform = platform;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> platforms() {
        return Arrays.asList(new Object[][] {{"PAHO"}, {"AWS"}});
    }

    /**
     * Kept in a field so that the same listener reference can be removed after the test.
     */
    private final FentevelProvisioningProgressListener progress = p -> stages.add(p.getStage());

    @After
    public void closeDevice() {
        FentevelSDK.removeProvisioningProgressListener(progress);
        device.close();
    }

    @Test
    public void addDeviceProvisionsOverBleAndBindsIt() {
        login(platform);
        // Each platform gets its own MAC, and the stub's BLE address ends with the MAC's last
        // byte: substring(10) of C1C2C3C4C5C6 is C6, giving 11:22:33:44:55:C6.
        String mac = "PAHO".equals(platform) ? "C1C2C3C4C5C6" : "D1D2D3D4D5D6";
        device = new BleDeviceStub("11:22:33:44:55:" + mac.substring(10), "fentevel-lamp", 3, 0x1001, mac, false, 0x5A)
                .advertise();
        FentevelSDK.addProvisioningProgressListener(progress);
        Result<GWDevice> added = run(l -> FentevelSDK.addDevice().setProductKey("pkLamp").setMac(mac)
                .setSSID("home-wifi").setPassword("wifi-pass").setTimeZone("+08:00").setListener(l).build());
        assertEquals(mac, added.value.getMac());
        assertTrue(device.isOnline());
        assertEquals("u1001", cloud.ownerOf(mac));
        // COMPLETED may be reported after the task itself completes, so the test waits for it
        // before comparing the full five-stage sequence.
        await(() -> stages.contains(FentevelProvisioningStage.COMPLETED), 5000);
        assertEquals(Arrays.asList(FentevelProvisioningStage.CONNECTING_DEVICE, FentevelProvisioningStage.SYNCING_WIFI_INFO,
                FentevelProvisioningStage.CONNECTING_NETWORK, FentevelProvisioningStage.BINDING_DEVICE,
                FentevelProvisioningStage.COMPLETED), stages);
    }
}

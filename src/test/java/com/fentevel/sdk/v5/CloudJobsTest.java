/*
 * Checks the SDK jobs that use only the HTTP side of CloudStub: init's requirements and debug
 * logging, a failed login, reading data points and their definitions, device certificates,
 * binding, a refused device-list sync and cache clearing. Most tests log in over PAHO first, since
 * login also waits for MQTT. Each then runs one job through run and compares its Result with the
 * stub cloud's own records, such as properties or ownerOf. findLamp picks out the synced device
 * with MAC A1B2C3D4E5F6.
 */
package com.fentevel.sdk.v5;

import static org.junit.Assert.*;

import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.core.utils.LogFileOperationUtils;
import com.fentevel.sdk.v5.model.DataPoint;
import com.fentevel.sdk.v5.model.DeviceCerResult;
import com.fentevel.sdk.v5.model.GWDevice;
import com.fentevel.sdk.v5.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The jobs that need the cloud but not MQTT or BLE. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest extends SdkTestSupport {

    @Test
    public void initNeedsConfigAndAppContextAndDebugFillsTheLogFile() throws Exception {
        // Clearing the config first means isInitialized reflects only the calls below. init must
        // leave the SDK uninitialized both with a null config and with no app context and none in
        // the config.
        FentevelSDK.getInstance().setConfig(null);
        FentevelSDK.init(app, null);
        assertFalse(FentevelSDK.isInitialized());
        FentevelSDK.init(null, new FentevelSDK.FentevelConfig.Builder().build());
        assertFalse(FentevelSDK.isInitialized());

        // With both present and debug on, the SDK initializes and log calls also go to a file.
        // flush waits up to 5 s for the write, and the file's text must hold the tag and message
        // as " D/tag: message" followed by a newline.
        FentevelSDK.init(app, new FentevelSDK.FentevelConfig.Builder().setContext(app).setDebug(true).build());
        assertTrue(FentevelSDK.isInitialized());
        FentevelLogUtil.d("CloudJobsTest", "written to the file");
        assertTrue(LogFileOperationUtils.flush(5000));
        String log = new String(Files.readAllBytes(Paths.get(LogFileOperationUtils.getLogFilePath())), StandardCharsets.UTF_8);
        assertTrue(log, log.contains(" D/CloudJobsTest: written to the file\n"));
    }

    @Test
    public void wrongPasswordEndsInTheCloudsTipsAndLeavesNoUser() {
        init("PAHO");
        // The cloud's refusal arrives as LOGIN_UNKNOWN_ERROR carrying the cloud's tip text as its
        // message, and no user is cached.
        Result<User> result = run(l -> FentevelSDK.authorizeByEmail(ACCOUNT, "not-the-password", MERCHANT)
                .setListener(l).build());
        assertEquals(FentevelErrorCode.ErrorCode.LOGIN_UNKNOWN_ERROR.getSdkCode(), result.error.getSdkCode());
        assertEquals("Incorrect account or password", result.error.getErrorMsg());
        assertNull(FentevelSDK.users().getUser());
    }

    @Test
    public void getDataPointsReadsTheDevicesProperties() {
        login("PAHO");
        GWDevice lamp = findLamp(syncDevices());
        // Data point "3" from the job must equal property "3" in the cloud stub, and the cached
        // device must have gained onlineStatus true.
        Result<List<DataPoint>> points = run(l -> FentevelSDK.getDataPoints().setGWDevice(lamp).setListener(l).build());
        DataPoint colorTemp = points.value.stream().filter(p -> "3".equals(p.getIndex())).findFirst().get();
        assertEquals(cloud.properties("A1B2C3D4E5F6").get("3"), colorTemp.getValue());
        assertEquals(Boolean.TRUE, lamp.getDataPoints().get("onlineStatus"));
    }

    @Test
    public void getDataPointListMergesEveryPageAndCachesIt() {
        login("PAHO");
        // The environment cache is cleared first, so the list read back by product id afterwards
        // can only have come from this job. The job must return 23 definitions, the last with data
        // type 3.
        FentevelSDK.users().clearEnvironmentCache();
        Result<List<DataPoint>> list = run(l -> FentevelSDK.getDataPointList().setProductId("1001").setListener(l).build());
        assertEquals(23, list.value.size());
        assertEquals(3, list.value.get(22).getDataType());
        assertEquals(23, FentevelSDK.users().getDataPointListByPid("1001").size());

        // Product id 9999 is unknown to the cloud, so the job ends in DATA_POINT_LIST_GET_FAILED.
        Result<List<DataPoint>> unknown = run(l -> FentevelSDK.getDataPointList().setProductId("9999").setListener(l).build());
        assertEquals(FentevelErrorCode.ErrorCode.DATA_POINT_LIST_GET_FAILED.getSdkCode(), unknown.error.getSdkCode());
    }

    @Test
    public void getDeviceCerIssuesTheDevicesCertificate() {
        login("PAHO");
        // The MAC is passed in lower case with colons. The certificate's device name comes back as
        // F1F2F3F4F5F6, in upper case without separators, with the product key unchanged and a
        // non-empty secret.
        Result<DeviceCerResult> cer = run(l -> FentevelSDK.getDeviceCer().setProductKey("pkLamp")
                .setMac("f1:f2:f3:f4:f5:f6").setListener(l).build());
        assertEquals("F1F2F3F4F5F6", cer.value.getDeviceName());
        assertEquals("pkLamp", cer.value.getProductKey());
        assertFalse(cer.value.getDeviceSecret().isEmpty());

        // An unknown product key fails with DEVICE_ADD_GET_CER_FAILED, and the cloud's own code
        // 3001 stays readable through getServerCode.
        Result<DeviceCerResult> unknown = run(l -> FentevelSDK.getDeviceCer().setProductKey("pkNone")
                .setMac("F1F2F3F4F5F6").setListener(l).build());
        assertEquals(FentevelErrorCode.ErrorCode.DEVICE_ADD_GET_CER_FAILED.getSdkCode(), unknown.error.getSdkCode());
        assertEquals("3001", unknown.error.getServerCode());
    }

    @Test
    public void bindDeviceBindsAKnownDeviceToTheUser() {
        login("PAHO");
        // Binding a MAC the cloud knows returns device d2002 and makes u1001 its owner in the
        // stub.
        Result<GWDevice> bound = run(l -> FentevelSDK.bindDevice().setProductKey("pkLamp")
                .setMac("B1B2C3D4E5F7").setListener(l).build());
        assertEquals("d2002", bound.value.getDeviceId());
        assertEquals("u1001", cloud.ownerOf("B1B2C3D4E5F7"));

        // A MAC the cloud does not know ends in DEVICE_ADD_BIND_FAILED.
        Result<GWDevice> unknown = run(l -> FentevelSDK.bindDevice().setProductKey("pkLamp")
                .setMac("0A0B0C0D0E0F").setListener(l).build());
        assertEquals(FentevelErrorCode.ErrorCode.DEVICE_ADD_BIND_FAILED.getSdkCode(), unknown.error.getSdkCode());
    }

    @Test
    public void syncDeviceListRefusedByTheCloudFailsAndKeepsTheCachedList() {
        login("PAHO");
        syncDevices();
        // Replacing the token in the cached user makes the cloud refuse the sync. The job fails
        // with SYNC_DEVICE_ERROR, and the list cached by the first sync still answers lookups.
        FentevelSDK.users().getUser().setToken("expired-token");
        Result<List<GWDevice>> synced = run(l -> FentevelSDK.syncDeviceList().setListener(l).build());
        assertEquals(FentevelErrorCode.ErrorCode.SYNC_DEVICE_ERROR.getSdkCode(), synced.error.getSdkCode());
        assertNotNull(FentevelSDK.devices().getDeviceByMac("A1B2C3D4E5F6"));
    }

    @Test
    public void clearUserCacheLogsOutAndKeepsTheEnvironmentUntilItIsCleared() {
        login("PAHO");
        syncDevices();
        // Lookup by MAC ignores case and separators: a1-b2-c3-d4-e5-f6 finds the device stored as
        // A1B2C3D4E5F6. Lookup by device id d2001 finds it as well.
        assertNotNull(FentevelSDK.devices().getDeviceByMac("a1-b2-c3-d4-e5-f6"));
        assertEquals("A1B2C3D4E5F6", FentevelSDK.devices().getDeviceByDeviceId("d2001").getMac());

        // clearUserCache also leaves MQTT disconnected. Re-initializing shows that no user comes
        // back, while the mapping from product 1001 to pkLamp survives.
        FentevelSDK.users().clearUserCache();
        assertFalse(FentevelSDK.mqtt().isConnected());
        init("PAHO");
        assertNull(FentevelSDK.users().getUser());
        assertEquals("pkLamp", FentevelSDK.users().getProductKeyByPid("1001"));

        // Only clearEnvironmentCache drops the product list and the data-point definitions, as the
        // second re-init shows.
        FentevelSDK.users().clearEnvironmentCache();
        init("PAHO");
        assertTrue(FentevelSDK.users().getProductList().isEmpty());
        assertNull(FentevelSDK.users().getDataPointListByPid("1001"));
    }

    /**
     * get() throws when the lamp is missing from the list, which fails the calling test here.
     */
    private static GWDevice findLamp(List<GWDevice> devices) {
        return devices.stream().filter(d -> "A1B2C3D4E5F6".equals(d.getMac())).findFirst().get();
    }
}

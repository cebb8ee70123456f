/*
 * Runs the MQTT jobs once for each platform, PAHO and AWS, against CloudStub: every login variant,
 * reconnecting from a stored login, device-list sync with pushed reports, setting data points over
 * MQTT, and driving the MQTT manager directly. The parameterized runner builds the class once per
 * row returned by platforms and passes the name to the constructor, which keeps it for init and
 * login. Reports reach the shared updates list through the listener that init registers.
 * awaitUpdate retries the action that should make the lamp report until one comes in.
 */
package com.fentevel.sdk.v5;

import static org.junit.Assert.*;

import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.mqtt.MqttManagerFactory;
import com.fentevel.sdk.core.mqtt.aws.AwsIotMqttManager;
import com.fentevel.sdk.core.restful.api.request.HttpManage;
import com.fentevel.sdk.v5.model.BaseHttpResponse;
import com.fentevel.sdk.v5.model.DataPoint;
import com.fentevel.sdk.v5.model.GWDevice;
import com.fentevel.sdk.v5.model.Policy;
import com.fentevel.sdk.v5.model.User;
import com.fentevel.sdk.v5.task.FentevelSetDataPointTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Headers;

/** The jobs that use MQTT, on each MQTT platform. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MqttJobsTest extends SdkTestSupport {
    /**
     * The lamp's Wi-Fi MAC as the cloud stub stores it, in upper case with no separators.
     */
    private static final String LAMP = "A1B2C3D4E5F6";
    private final String platform;

    public MqttJobsTest(String platform) {
        this.platform = platform;
    }

    /**
     * With name = "{0}", each run is labelled with its platform name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> platforms() {
        return Arrays.asList(new Object[][] {{"PAHO"}, {"AWS"}});
    }

    @Test
    public void everyAuthorizeVariantLogsInAndConnectsMqtt() {
        // The first login is by account. It must also connect MQTT and fill the product and
        // data-point caches, including 23 definitions for product 1001.
        init(platform);
        Result<User> byAccount = run(l -> FentevelSDK.authorizeUser().setPhone(ACCOUNT, PASSWORD)
                .setMerchantId(MERCHANT).setListener(l).build());
        assertEquals("demo@fentevel.test", byAccount.value.getUserInfo().getEmail());
        await(() -> FentevelSDK.mqtt().isConnected(), 10_000);
        assertEquals("pkLamp", FentevelSDK.users().getProductKeyByPid("1001"));
        assertEquals(23, FentevelSDK.users().getDataPointListByPid("1001").size());

        Result<User> byEmail = run(l -> FentevelSDK.authorizeByEmail("demo@fentevel.test", PASSWORD, MERCHANT)
                .setListener(l).build());
        assertNull(byEmail.error);
        Result<User> byPhone = run(l -> FentevelSDK.authorizeByPhone("13800000001", PASSWORD, MERCHANT)
                .setListener(l).build());
        // The token from the phone login is kept before clearUserCache, so the token login must
        // restore the same user by itself and reconnect MQTT.
        String token = byPhone.value.getToken();
        FentevelSDK.users().clearUserCache();
        Result<User> byToken = run(l -> FentevelSDK.authorizeUser().setToken(token).setMerchantId(MERCHANT)
                .setListener(l).build());
        assertEquals(token, byToken.value.getToken());
        assertEquals("demo", byToken.value.getUserInfo().getAccount());
        await(() -> FentevelSDK.mqtt().isConnected(), 10_000);
    }

    @Test
    public void startReconnectsMqttFromTheCachedLogin() {
        login(platform);
        // the app is restarted: no connection and no user in memory, the login still stored
        MqttManagerFactory.release();
        FentevelSDK.users().setUser(null);
        // the context given to init is enough; the config need not carry one
        FentevelSDK.init(app, new FentevelSDK.FentevelConfig.Builder()
                .setApiServer(cloud.apiServer(), cloud.httpPort()).setMqttPlatform(platform).build());
        assertNotNull(FentevelSDK.users().getUser().getToken());
        assertFalse(FentevelSDK.mqtt().isConnected());
        FentevelSDK.start();
        await(() -> FentevelSDK.mqtt().isConnected(), 10_000);
    }

    @Test
    public void syncDeviceListCachesDevicesFillsPropertiesAndSubscribesReports() {
        login(platform);
        Result<List<GWDevice>> synced = run(l -> FentevelSDK.syncDeviceList().setListener(l).build());
        // The job's result is the SDK's cached list itself, not another instance.
        assertSame(FentevelSDK.devices().getDeviceList(), synced.value);
        GWDevice lamp = FentevelSDK.devices().getDeviceByMac(LAMP);
        // Properties arrive after the job completes, so the test waits for onlineStatus before
        // comparing data point 3 with the cloud.
        await(() -> Boolean.TRUE.equals(lamp.getDataPoints().get("onlineStatus")), 5000);
        assertEquals(cloud.properties(LAMP).get("3"), lamp.getDataPoints().get("3"));
        assertTrue(lamp.isOnlineStatus());

        // a change made through the cloud reaches the app on the device's report topic
        int colorTemp = "PAHO".equals(platform) ? 4000 : 4100;
        // PAHO sets 4000 and AWS sets 4100. The reported value and the cached data point must both
        // read back as that number, compared through Number whatever numeric type was decoded.
        awaitUpdate(() -> controlThroughTheCloud(LAMP, "3", colorTemp));
        assertEquals(colorTemp, ((Number) updates.get(0).get("3")).intValue());
        assertEquals(colorTemp, ((Number) lamp.getDataPoints().get("3")).intValue());
    }

    @Test
    public void setDataPointsOverMqttReachesTheTwinAndItsReportComesBack() {
        login(platform);
        syncDevices();
        GWDevice lamp = FentevelSDK.devices().getDeviceByMac(LAMP);
        // Brightness 77 set through WIFI_WAY must return the same cached GWDevice, come back as a
        // report and land in the cloud's properties under data point 2.
        awaitUpdate(() -> assertSame(lamp, setBrightness(lamp, 77.0, FentevelSetDataPointTask.WIFI_WAY).value));
        assertEquals(77.0, ((Number) updates.get(0).get("2")).doubleValue(), 0);
        assertEquals(77.0, ((Number) cloud.properties(LAMP).get("2")).doubleValue(), 0);

        // With the MQTT manager released, setting brightness through MQTT_WAY ends in
        // DATA_POINT_SET_FAILED.
        MqttManagerFactory.release();
        Result<GWDevice> offline = setBrightness(lamp, 10.0, FentevelSetDataPointTask.MQTT_WAY);
        assertEquals(FentevelErrorCode.ErrorCode.DATA_POINT_SET_FAILED.getSdkCode(), offline.error.getSdkCode());
    }

    @Test
    public void mqttUsedDirectlyConnectsSubscribesAndControls() {
        login(platform);
        // Starting from a logged-in user with MQTT released, the test fetches a policy over HTTP
        // and connects with it by hand.
        MqttManagerFactory.release();
        GWDevice lamp = new GWDevice();
        lamp.setMac(LAMP);
        // The device list is set to a single device that holds only the lamp's MAC.
        FentevelSDK.devices().setDeviceList(Collections.singletonList(lamp));
        AtomicReference<Policy> policy = new AtomicReference<>();
        // onError is empty, so a failed request shows up only as the 5 s await below timing out.
        HttpManage.getInstance().generateClient(new HttpManage.ResultCallback<BaseHttpResponse<Policy>>() {
            @Override
            public void onError(Headers headers, HttpManage.Error error) {
            }

            @Override
            public void onSuccess(int status, BaseHttpResponse<Policy> response) {
                policy.set(response.getInfo());
            }
        });
        await(() -> policy.get() != null, 5000);
        Policy p = policy.get();
        // PAHO connects with the client id, domain, user name and password taken from the policy.
        // AWS passes the whole policy to the factory.
        if ("PAHO".equals(platform)) {
            FentevelSDK.initPahoMqtt(p.getMqttClientId(), p.getMqttDomain(), p.getMqttUsername(), p.getMqttPassword());
        } else {
            MqttManagerFactory.initAwsMqtt(app, p);
        }
        await(() -> FentevelSDK.mqtt().isConnected(), 10_000);
        if (!"PAHO".equals(platform)) {
            // the same settings again keep the live session
            AwsIotMqttManager.getInstance().initAwsWithSessionCredentials(app, p.getAwsClientId(), p.getEndpoint(),
                    p.getAccessKeyId(), p.getSecretAccessKey(), p.getSessionToken(), p.getRegion());
        }
        // The subscription uses the MAC in lower case with colons. A control message setting data
        // point 1 (type 1) to true must come back as a report and reach the cloud's properties.
        FentevelSDK.mqtt().subscribeDeviceTopic("pkLamp", "a1:b2:c3:d4:e5:f6");
        awaitUpdate(() -> FentevelSDK.mqtt().controlDevice("pkLamp", LAMP, "{\"data\":{\"1\":{\"type\":1,\"value\":true}}}"));
        assertEquals(true, updates.get(0).get("1"));
        assertEquals(true, cloud.properties(LAMP).get("1"));
    }

    /**
     * Builds a change of data point 2 to the given value and runs it through the given way,
     * returning the task's Result.
     */
    private Result<GWDevice> setBrightness(GWDevice lamp, double value, int way) {
        DataPoint brightness = new DataPoint();
        brightness.setId(2);
        brightness.setValue(value);
        return run(l -> FentevelSDK.setDataPoints().setGWDevice(lamp)
                .setDataPoints(Collections.singletonList(brightness)).setWay(way).setListener(l).build());
    }
}

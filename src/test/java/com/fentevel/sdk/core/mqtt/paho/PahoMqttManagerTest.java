package com.fentevel.sdk.core.mqtt.paho;

import static org.junit.Assert.assertTrue;

import com.fentevel.sdk.core.restful.api.request.HttpManage;
import com.fentevel.sdk.v5.SdkTestSupport;
import com.fentevel.sdk.v5.model.BaseHttpResponse;
import com.fentevel.sdk.v5.model.Empty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import okhttp3.Headers;

/** The Paho client across a lost connection and its automatic reconnect. */
@RunWith(RobolectricTestRunner.class)
public class PahoMqttManagerTest extends SdkTestSupport {
    private static final String LAMP = "A1B2C3D4E5F6";

    @Test
    public void topicUnsubscribedWhileReconnectingStaysUnsubscribed() {
        login("PAHO");
        syncDevices();
        awaitUpdate(() -> setColorTempThroughTheCloud(4000));
        PahoMqttManager paho = PahoMqttManager.getInstance();
        cloud.dropMqttClient(paho.getClientId());
        await(() -> !paho.isConnected(), 5000);
        paho.unsubscribeTopic(PahoMqttManager.buildDeviceTopic("pkLamp", LAMP));
        await(paho::isConnected, 10_000);

        updates.clear();
        setColorTempThroughTheCloud(4200);
        idle(1500);
        sleep(1500);
        assertTrue(updates.isEmpty());
    }

    private void setColorTempThroughTheCloud(int value) {
        HttpManage.getInstance().controlDevice(LAMP, Collections.singletonMap("3", value),
                new HttpManage.ResultCallback<BaseHttpResponse<Empty>>() {
                    @Override
                    public void onError(Headers headers, HttpManage.Error error) {
                    }

                    @Override
                    public void onSuccess(int status, BaseHttpResponse<Empty> response) {
                    }
                });
    }
}

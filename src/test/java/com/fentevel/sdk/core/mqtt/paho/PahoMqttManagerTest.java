/*
 * Checks that a topic unsubscribed while the Paho client is reconnecting stays unsubscribed after
 * the reconnect. The cloud drops the client, the device topic is removed before the client is
 * back, and a later cloud control of the lamp must produce no update.
 */
package com.fentevel.sdk.core.mqtt.paho;

import static org.junit.Assert.assertTrue;

import com.fentevel.sdk.v5.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Paho client across a lost connection and its automatic reconnect. */
@RunWith(RobolectricTestRunner.class)
public class PahoMqttManagerTest extends SdkTestSupport {
    private static final String LAMP = "A1B2C3D4E5F6";

    @Test
    public void topicUnsubscribedWhileReconnectingStaysUnsubscribed() {
        login("PAHO");
        syncDevices();
        // Proves, before the drop, that a control does reach the app as an update.
        awaitUpdate(() -> controlThroughTheCloud(LAMP, "3", 4000));
        PahoMqttManager paho = PahoMqttManager.getInstance();
        cloud.dropMqttClient(paho.getClientId());
        await(() -> !paho.isConnected(), 5000);
        paho.unsubscribeTopic(PahoMqttManager.buildDeviceTopic("pkLamp", LAMP));
        await(paho::isConnected, 10_000);

        updates.clear();
        controlThroughTheCloud(LAMP, "3", 4200);
        // Lets 1500 ms pass on the looper clock and 1500 ms of real time before checking that
        // nothing arrived.
        idle(1500);
        sleep(1500);
        assertTrue(updates.isEmpty());
    }
}

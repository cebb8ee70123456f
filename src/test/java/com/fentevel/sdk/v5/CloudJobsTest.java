package com.fentevel.sdk.v5;

import static org.junit.Assert.*;

import com.fentevel.sdk.v5.model.DataPoint;
import com.fentevel.sdk.v5.model.GWDevice;
import com.fentevel.sdk.v5.task.FentevelSetDataPointTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest extends SdkTestSupport {

    @Test
    public void setDataPointsOverMqttReachesTwinAndReportComesBack() {
        login("PAHO");
        Result<List<GWDevice>> list = run(l -> FentevelSDK.syncDeviceList().setListener(l).build());
        assertNull(list.error);
        GWDevice lamp = FentevelSDK.devices().getDeviceByMac("A1B2C3D4E5F6");
        assertNotNull(lamp);
        DataPoint brightness = new DataPoint();
        brightness.setId(2);
        brightness.setValue(77);
        Result<GWDevice> set = run(l -> FentevelSDK.setDataPoints().setGWDevice(lamp)
                .setDataPoints(Collections.singletonList(brightness))
                .setWay(FentevelSetDataPointTask.MQTT_WAY).setListener(l).build());
        assertNull(set.error);
        await(() -> !updates.isEmpty(), 5000);
        assertEquals(77.0, ((Number) updates.get(0).get("2")).doubleValue(), 0);
        assertEquals(77.0, ((Number) cloud.properties("A1B2C3D4E5F6").get("2")).doubleValue(), 0);
    }
}

/*
 * Tests two static data-point rules without the SDK running. One is parsing a definition list from
 * cloud response text. The other is building a control payload that takes each point's type from
 * its product's definitions. The second test first stores a definition in UserManager under
 * product id "rules", the same id the Gson-built device carries.
 */
package com.fentevel.sdk.v5.task;

import static org.junit.Assert.*;

import com.fentevel.sdk.v5.manager.UserManager;
import com.fentevel.sdk.v5.model.DataPoint;
import com.fentevel.sdk.v5.model.GWDevice;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataPointRulesTest {

    @Test
    public void definitionsAreFoundInAnyListShapeAndAFailedCodeThrows() {
        // The list may sit under data.records. The entry with no index is dropped, leaving one of
        // the two, with type 2 taken from its type field.
        List<DataPoint> nested = FentevelGetDataPointListTask.parseDataPointListResponse(
                "{\"code\":0,\"data\":{\"records\":[{\"index\":\"1\",\"type\":2},{\"name\":\"no index\"}]}}");
        assertEquals(1, nested.size());
        assertEquals(2, nested.get(0).getDataType());
        // The list may also be JSON text inside info, with the type under pointType, and 4 comes
        // back as the data type.
        List<DataPoint> inString = FentevelGetDataPointListTask.parseDataPointListResponse(
                "{\"info\":\"[{\\\"index\\\":\\\"7\\\",\\\"pointType\\\":4}]\"}");
        assertEquals(4, inString.get(0).getDataType());
        try {
            // A response with code 3001 makes the parse throw IllegalArgumentException, and the
            // message carries 3001.
            FentevelGetDataPointListTask.parseDataPointListResponse("{\"code\":3001,\"list\":[]}");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("3001"));
        }
    }

    @Test
    public void controlPayloadTakesTheDefinitionsTypeAndRefusesAnUndefinedUntypedPoint() {
        // Gson fills productId straight from the JSON, so the device needs no sync.
        GWDevice device = new Gson().fromJson("{\"productId\":\"rules\"}", GWDevice.class);
        DataPoint definition = new DataPoint();
        definition.setIndex("3");
        definition.setDataType(2);
        UserManager.getInstance().setDataPointListByPid("rules", Collections.singletonList(definition));

        DataPoint level = point(3, 20.0);
        Map<String, Object> payload = FentevelSetDataPointTask.buildControlPayload(device, Arrays.asList(level));
        // Point 3 has no type of its own and takes type 2 from the definition. Its value 20.0 is
        // written as 20.
        assertEquals("{\"type\":2,\"value\":20}", new Gson().toJson(((Map<?, ?>) payload.get("data")).get("3")));
        try {
            // Point 9 has neither a definition nor a type, so the whole build throws with 9 in the
            // message, even though point 3 alone succeeded above.
            FentevelSetDataPointTask.buildControlPayload(device, Arrays.asList(level, point(9, true)));
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("9"));
        }
    }

    private static DataPoint point(int id, Object value) {
        DataPoint point = new DataPoint();
        point.setId(id);
        point.setValue(value);
        return point;
    }
}

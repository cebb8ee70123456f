package com.fentevel.sdk.v5.listener;

import com.fentevel.sdk.v5.model.GWDevice;

import java.util.Map;

/**
 * Event callback.
 */
public interface FentevelListener {

    /**
     * Device data point update
     *
     * @param device The device with the changed data point
     * @param dps Key-value pairs of changed data points
     */
    void onDataPointUpdate(GWDevice device, Map<String, Object> dps);

    /**
     * Device event
     *
     * @param event json event
     */
    void onEvent(String event);
}

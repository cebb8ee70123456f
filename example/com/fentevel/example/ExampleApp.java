/*
 * The example app: it sets the SDK up when it starts, as an app does in Application.onCreate.
 * The cloud's address and the MQTT platform are settings of the run.
 */
package com.fentevel.example;

import android.app.Application;
import android.util.Log;

import com.fentevel.sdk.v5.FentevelSDK;
import com.fentevel.sdk.v5.listener.FentevelListener;
import com.fentevel.sdk.v5.model.GWDevice;

import java.util.Map;

public class ExampleApp extends Application {
    private static final String TAG = "ExampleApp";

    @Override
    public void onCreate() {
        super.onCreate();
        FentevelSDK.init(this, new FentevelSDK.FentevelConfig.Builder()
                .setContext(this)
                .setApiServer(System.getProperty("fentevel.example.apiServer"), 0)
                .setMqttPlatform(System.getProperty("fentevel.mqttPlatform", "PAHO"))
                .setListener(new FentevelListener() {
                    @Override
                    public void onDataPointUpdate(GWDevice device, Map<String, Object> dps) {
                        System.out.println("[report] " + device.getMac() + " " + dps);
                    }

                    @Override
                    public void onEvent(String event) {
                        System.out.println("[event] " + event);
                    }
                })
                .setAutoDumpCrash(true)
                .build());
        FentevelSDK.start();
        Log.d(TAG, "SDK ready");
    }
}

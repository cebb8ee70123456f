/*
 * STAND-IN for the AWS IoT Device SDK for Android: the connection status callback.
 */
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttClientStatusCallback {

    enum AWSIotMqttClientStatus {
        Connecting,
        Connected,
        ConnectionLost,
        Reconnecting
    }

    void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable);
}

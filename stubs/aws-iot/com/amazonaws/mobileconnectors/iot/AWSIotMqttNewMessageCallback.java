/*
 * STAND-IN for the AWS IoT Device SDK for Android: receives the messages of one subscription.
 */
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {

    void onMessageArrived(String topic, byte[] data);
}

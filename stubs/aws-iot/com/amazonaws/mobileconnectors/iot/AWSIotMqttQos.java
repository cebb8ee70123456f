/*
 * STAND-IN for the AWS IoT Device SDK for Android (served in no version the registry holds): the
 * QoS levels the SDK passes, mapped to MQTT's own.
 */
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos {
    QOS0(0),
    QOS1(1);

    private final int value;

    AWSIotMqttQos(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }
}

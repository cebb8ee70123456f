/*
 * STAND-IN for the AWS IoT Device SDK for Android: the result of one subscription request.
 */
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttSubscriptionStatusCallback {

    void onSuccess();

    void onFailure(Throwable exception);
}

/*
 * A device's certificate from the cloud. productKey, deviceName, deviceSecret and domain go to the
 * device in 30005; the AWS path also sends privateKey, certificatePem, thingName and clientId in
 * 30009.
 */
package com.fentevel.sdk.v5.model;

public class DeviceCerResult {
    private String productKey;
    private String deviceName;
    private String deviceSecret;
    private String domain;
    private String privateKey;
    private String certificatePem;
    private String thingName;
    private String clientId;

    public String getProductKey() {
        return productKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    public String getDomain() {
        return domain;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getCertificatePem() {
        return certificatePem;
    }

    public String getThingName() {
        return thingName;
    }

    public String getClientId() {
        return clientId;
    }
}

/*
 * Builds JSON command strings, each starting with a numeric CID: a bare query, a Wi-Fi
 * configuration with nested PL and DeviceCertificate objects, a Wi-Fi credential update, and a
 * certificate message. Each static method fills a LinkedHashMap so keys serialize in insertion
 * order, then converts it with a freshly built Gson whose options differ per method. The methods
 * share no state and can be called in any order.
 */
package com.fentevel.sdk.core.ble.provisioning;

import com.fentevel.sdk.v5.constant.FentevelConstants;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;

public final class ProvisioningV51Payload {

    /**
     * Private constructor, because the class only holds static builders.
     */
    private ProvisioningV51Payload() {
    }

    public static String wifiListQuery() {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("CID", 30016);
        return new GsonBuilder().create().toJson(data);
    }

    public static String wifiConfig(
        String timezone,
        String timezoneId,
        String ssid,
        String password,
        String url,
        String productKey,
        String deviceName,
        String deviceSecret,
        String domain
    ) {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("CID", FentevelConstants.ConfigNetworkCID.CONFIG_NETWORK_SEND);
        // DeviceToken is always null here, and the serializeNulls builder below keeps it in the
        // output as "DeviceToken":null instead of dropping the key.
        data.put("DeviceToken", null);
        data.put("TIMEZONE", timezone);
        data.put("TIMEZONE_ID", ProvisioningTimeZoneMapper.normalize(timezoneId));

        LinkedHashMap<String, Object> pl = new LinkedHashMap<>();
        pl.put("SSID", ssid);
        pl.put("Password", password);
        data.put("PL", pl);
        data.put("URL", url);

        LinkedHashMap<String, Object> certificate = new LinkedHashMap<>();
        certificate.put("Platform", FentevelConstants.DeviceCertificatePlatform.AWS);
        certificate.put("PK", productKey);
        certificate.put("DN", deviceName);
        certificate.put("DS", deviceSecret);
        certificate.put("DM", domain);
        data.put("DeviceCertificate", certificate);

        // serializeNulls also means a null ssid, password or certificate argument appears as a
        // null value rather than being omitted.
        return new GsonBuilder().serializeNulls().create().toJson(data);
    }

    public static String wifiUpdate(String timezone, String timezoneId, String ssid, String password) {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("CID", 30007);
        data.put("TIMEZONE", timezone);
        data.put("TIMEZONE_ID", ProvisioningTimeZoneMapper.normalize(timezoneId));

        LinkedHashMap<String, Object> pl = new LinkedHashMap<>();
        pl.put("SSID", ssid);
        pl.put("Password", password);
        data.put("PL", pl);
        // Without serializeNulls, Gson drops the key of any null argument, so a null password
        // yields a PL object with no Password entry.
        return new GsonBuilder().create().toJson(data);
    }

    public static String certificate(
        String privateKey,
        String certificatePem,
        String domain,
        String thingName,
        String clientId
    ) {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        data.put("CID", FentevelConstants.ConfigNetworkCID.CONFIG_NETWORK_SEND_CER);
        data.put("privateKey", privateKey);
        data.put("certificatePem", certificatePem);
        data.put("domain", domain);
        data.put("thingName", thingName);
        data.put("clientId", clientId);
        return new GsonBuilder().disableHtmlEscaping().create().toJson(data);
    }
}

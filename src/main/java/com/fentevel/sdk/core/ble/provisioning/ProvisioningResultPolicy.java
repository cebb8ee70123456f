/*
 * Turns a message's command id plus optional rc and status values into one Event; only the Wi-Fi
 * result and device status ids are interpreted, and any other id yields IGNORE.
 */
package com.fentevel.sdk.core.ble.provisioning;

/**
 * Interprets provisioning result messages.
 */
public final class ProvisioningResultPolicy {
    public static final int CID_WIFI_RESULT = 30006;
    public static final int CID_DEVICE_STATUS = 30011;

    public enum Event {
        IGNORE,
        WIFI_ACCEPTED,
        WIFI_CREDENTIAL_INVALID,
        WIFI_RESULT_FAILED,
        DEVICE_ONLINE,
        DEVICE_ONLINE_FAILED
    }

    private ProvisioningResultPolicy() {
    }

    public static Event interpret(int cid, Integer rc, Integer status) {
        if (cid == CID_WIFI_RESULT) {
            // A missing rc is a failure; rc 0 and 1 both mean accepted, 2 means bad credentials,
            // and anything else, e.g. 3, fails.
            if (rc == null) {
                return Event.WIFI_RESULT_FAILED;
            }
            if (rc == 0 || rc == 1) {
                return Event.WIFI_ACCEPTED;
            }
            if (rc == 2) {
                return Event.WIFI_CREDENTIAL_INVALID;
            }
            return Event.WIFI_RESULT_FAILED;
        }
        if (cid == CID_DEVICE_STATUS) {
            // Only status exactly 1 means online; null or any other value reports failure.
            return status != null && status == 1
                    ? Event.DEVICE_ONLINE
                    : Event.DEVICE_ONLINE_FAILED;
        }
        return Event.IGNORE;
    }
}

/*
 * Provisioning steps in order, each with a fixed percentage from 0 to 100 that
 * FentevelProvisioningProgress copies into its progress field.
 */
package com.fentevel.sdk.v5.model;

public enum FentevelProvisioningStage {
    CONNECTING_DEVICE(0),
    SYNCING_WIFI_INFO(20),
    CONNECTING_NETWORK(40),
    BINDING_DEVICE(80),
    COMPLETED(100);

    private final int progress;

    FentevelProvisioningStage(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}

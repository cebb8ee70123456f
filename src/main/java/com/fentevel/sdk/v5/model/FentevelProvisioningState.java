/*
 * Whether a provisioning run is still running, succeeded, failed or was cancelled.
 */
package com.fentevel.sdk.v5.model;

public enum FentevelProvisioningState {
    RUNNING,
    SUCCESS,
    FAILED,
    CANCELLED
}

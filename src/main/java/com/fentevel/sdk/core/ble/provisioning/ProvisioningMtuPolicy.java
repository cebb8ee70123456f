/*
 * Derives per-write byte budgets by clamping the MTU to the range 23 to 512 and subtracting the
 * 3-byte ATT header, plus a further 2-byte header for legacy frames.
 */
package com.fentevel.sdk.core.ble.provisioning;

/**
 * Keeps provisioning writes under the negotiated ATT payload limit.
 */
public final class ProvisioningMtuPolicy {
    public static final int MIN_MTU = 23;
    public static final int MAX_MTU = 512;
    public static final int ATT_HEADER_SIZE = 3;
    public static final int LEGACY_FRAME_HEADER_SIZE = 2;

    private ProvisioningMtuPolicy() {
    }

    public static int normalizeMtu(int mtu) {
        return Math.min(MAX_MTU, Math.max(MIN_MTU, mtu));
    }

    public static int attPayloadLimit(int mtu) {
        return normalizeMtu(mtu) - ATT_HEADER_SIZE;
    }

    /**
     * Example: MTU 600 clamps to 512, giving 509 payload and 507 data bytes; MTU 0 clamps to 23,
     * giving 20 and 18.
     */
    public static int legacyDataLength(int mtu) {
        return attPayloadLimit(mtu) - LEGACY_FRAME_HEADER_SIZE;
    }
}

/*
 * Two scan states, idle and scanning, each exposing a fixed integer code: -1 and 1.
 */
package com.fentevel.sdk.core.ble.data;

/**
 * <p>
 * 描述：        定义扫描状态
 * </p>
 */
public enum BleScanState {
    STATE_IDLE(-1),
    STATE_SCANNING(1);

    private int code;

    BleScanState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

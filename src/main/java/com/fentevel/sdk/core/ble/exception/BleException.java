/*
 * Error value, a code and a description, handed to the failure callbacks. It implements
 * Serializable but is not a Throwable, so it is passed along and cannot be thrown.
 */
package com.fentevel.sdk.core.ble.exception;

import java.io.Serializable;

/**
 * <p>
 * 描述：        BLE 操作异常的基类：错误码与描述
 * </p>
 */
public class BleException implements Serializable {

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // No getter exposes the code, so this text is the only place it can be read.
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}

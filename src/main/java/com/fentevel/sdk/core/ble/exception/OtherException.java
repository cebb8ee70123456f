/*
 * A BleException carrying the caller's description under fixed code 102.
 */
package com.fentevel.sdk.core.ble.exception;

/**
 * <p>
 * 描述：        其他异常
 *
 */
public class OtherException extends BleException {

    public OtherException(String description) {
        super(102, description);
    }
}

/*
 * A BleException with fixed code 100 and a constant timeout message.
 */
package com.fentevel.sdk.core.ble.exception;

/**
 * <p>
 * 描述：        超时错误
 */

public class TimeoutException extends BleException {

    public TimeoutException() {
        super(100, "Timeout Exception Occurred!");
    }
}

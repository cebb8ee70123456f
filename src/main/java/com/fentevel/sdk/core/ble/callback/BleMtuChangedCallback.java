/*
 * Listener for an MTU request. BleManagerTest expects a request for 512 to a stub device to end in
 * onSetMTUFailure.
 */
package com.fentevel.sdk.core.ble.callback;

import com.fentevel.sdk.core.ble.exception.BleException;

/**
 * <p>
 * 描述：        MTU 设置回调（主线程）：设备拒绝或超时未答都走 onSetMTUFailure
 * </p>
 */
public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}

package com.fentevel.sdk.core.ble.callback;

import com.fentevel.sdk.core.ble.exception.BleException;

/**
 * <p>
 * 描述：        写入回调（主线程）：每写完一包回调一次 onWriteSuccess(当前包序号, 总包数, 本包数据)
 * </p>
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}

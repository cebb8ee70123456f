package com.fentevel.sdk.core.ble.data;

/**
 * <p>
 * 描述：        定义数据写状态
 * </p>
 */
public class BleWriteState {

    /**
     * 单包发送
     */
    public static final int DATA_WRITE_SINGLE = 1;    //写数据包：一包包发送
}

package com.fentevel.sdk.v5.listener;

import com.fentevel.sdk.v5.model.FentevelProvisioningProgress;

/**
 * 长流程配网进展监听器。
 * <p>
 * SDK 会保证在主线程回调，业务侧可以直接更新 UI。
 */
public interface FentevelProvisioningProgressListener {

    /**
     * 接收一次配网进展事件。
     *
     * @param progress 当前事件
     */
    void onProvisioningProgress(FentevelProvisioningProgress progress);
}

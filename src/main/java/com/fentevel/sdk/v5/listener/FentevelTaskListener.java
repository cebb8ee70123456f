package com.fentevel.sdk.v5.listener;

import com.fentevel.sdk.core.error.FentevelErrorCode;

/**
 * SDK 异步任务通用回调。
 *
 * @param <T> 成功结果类型
 */
public interface FentevelTaskListener<T> {

    /**
     * 任务开始。
     */
    void onStart();

    /**
     * 任务成功完成。
     *
     * @param result 任务结果
     */
    void onComplete(T result);

    /**
     * 任务失败。
     *
     * @param error 结构化错误
     */
    void onError(FentevelErrorCode error);
}

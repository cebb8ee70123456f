/*
 * Requests a device certificate for a product key and MAC over HTTP and delivers the
 * DeviceCerResult to an optional listener. executeTask reports start, rejects blank inputs and
 * then calls getDeviceCer. Its callback turns a transport error or an unusable response into
 * DEVICE_ADD_GET_CER_FAILED, carrying the server's message and code when they exist. Every
 * listener call is null-checked, so a task without a listener runs silently.
 */
package com.fentevel.sdk.v5.task;

import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.core.restful.api.request.HttpManage;
import com.fentevel.sdk.core.task.Task;
import com.fentevel.sdk.core.utils.FentevelLogUtil;
import com.fentevel.sdk.v5.listener.FentevelTaskListener;
import com.fentevel.sdk.v5.model.BaseHttpResponse;
import com.fentevel.sdk.v5.model.DeviceCerResult;

import okhttp3.Headers;

public class FentevelGetDeviceCerTask extends Task<DeviceCerResult> {
    /**
     * Used only as the log tag for this task's messages.
     */
    public final String TASK_NAME = "FentevelGetDeviceCerTask";
    private String productKey;
    private String mac;
    private FentevelTaskListener<DeviceCerResult> listener;


    private FentevelGetDeviceCerTask(Builder builder) {
        this.productKey = builder.productKey;
        this.mac = builder.mac;
        this.listener = builder.listener;
    }


    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onComplete(DeviceCerResult data) {
        if (listener != null) {
            listener.onComplete(data);
        }
    }

    @Override
    public void onError(FentevelErrorCode error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public void executeTask() {
        try {
            onStart();
            // Both values are checked after trimming, so a whitespace-only MAC such as "  " is
            // rejected as INVALID_PARAMETER; accepted values are sent untrimmed.
            if (productKey == null || productKey.trim().isEmpty() || mac == null || mac.trim().isEmpty()) {
                onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.INVALID_PARAMETER, "productKey 和 mac 不能为空"));
                return;
            }

            HttpManage.getInstance().getDeviceCer(productKey, mac, new HttpManage.ResultCallback<BaseHttpResponse<DeviceCerResult>>() {
                @Override
                public void onError(Headers header, HttpManage.Error err) {
                    FentevelLogUtil.e(TASK_NAME, "getDeviceCer onError: " + (err != null ? err.getMsg() : "unknown"));
                    // A null err yields an error with no message and, below, no server code.
                    FentevelErrorCode sdkError = FentevelErrorCode.createError(
                            FentevelErrorCode.ErrorCode.DEVICE_ADD_GET_CER_FAILED,
                            err != null ? err.getMsg() : null);
                    if (err != null) {
                        // The server code is attached so listeners can tell server-side causes
                        // apart under the single SDK code.
                        sdkError.withServerCode(err.getCode());
                    }
                    FentevelGetDeviceCerTask.this.onError(sdkError);
                }

                @Override
                public void onSuccess(int code, BaseHttpResponse<DeviceCerResult> data) {
                    // Success requires a non-null response, code 0 and non-null info; anything
                    // else is reported as a failure.
                    if (data == null || data.getCode() != 0 || data.getInfo() == null) {
                        FentevelErrorCode sdkError = FentevelErrorCode.createError(
                                FentevelErrorCode.ErrorCode.DEVICE_ADD_GET_CER_FAILED,
                                data != null ? data.getTips() : null);
                        if (data != null) {
                            sdkError.withServerCode(data.getCode());
                        }
                        // The outer class is named because this callback's own onError would
                        // otherwise hide the task's onError.
                        FentevelGetDeviceCerTask.this.onError(sdkError);
                        return;
                    }

                    FentevelGetDeviceCerTask.this.onComplete(data.getInfo());
                }
            });
        } catch (Exception e) {
            FentevelLogUtil.e(TASK_NAME, "getDeviceCer 异常: " + e.getMessage());
            // Exceptions get the same SDK code as HTTP failures, but with no message or server
            // code.
            onError(FentevelErrorCode.createError(FentevelErrorCode.ErrorCode.DEVICE_ADD_GET_CER_FAILED));
        }
    }

    public static class Builder {
        private String productKey;
        private String mac;
        private FentevelTaskListener<DeviceCerResult> listener;

        public Builder setProductKey(String productKey) {
            this.productKey = productKey;
            return this;
        }

        public Builder setMac(String mac) {
            this.mac = mac;
            return this;
        }

        public Builder setListener(FentevelTaskListener<DeviceCerResult> listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No fields are checked here; blank or null values are reported only when executeTask
         * runs.
         */
        public FentevelGetDeviceCerTask build() {
            return new FentevelGetDeviceCerTask(this);
        }
    }
}

/*
 * Reruns a task on the main thread after each reported failure. startRetry resets the counter and
 * schedules executeTask after retryDelay. A subclass reports failure through onTaskFailed, which
 * reschedules until the retries are used up and then passes the last error to onError.
 */
package com.fentevel.sdk.core.task;

import android.os.Handler;
import android.os.Looper;

import com.fentevel.sdk.core.error.FentevelErrorCode;

public abstract class RetryTask<T> extends Task<T> {
    private int maxRetryCount;
    private int retryCount;
    private long retryDelay;
    private long timeout;
    private Handler handler = new Handler(Looper.getMainLooper());

    public RetryTask(int maxRetryCount, long timeout, long retryDelay) {
        this.maxRetryCount = maxRetryCount;
        this.timeout = timeout;
        this.retryDelay = retryDelay;
    }

    public void startRetry() {
        retryCount = 0;
        attemptTask();
    }

    private void attemptTask() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeTask();
            }
        }, retryDelay);
    }

    /**
     * With maxRetryCount 2, executeTask can run three times, the first attempt plus two retries,
     * and each run waits retryDelay first.
     */
    protected void onTaskFailed(FentevelErrorCode errorCode) {
        if (retryCount < maxRetryCount) {
            retryCount++;
            attemptTask();
        } else {
            onError(errorCode);
        }
    }
}

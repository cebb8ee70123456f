/*
 * Base for SDK operations: it keeps the listener callbacks abstract and adds executeTask, which
 * FentevelSDK.startTask calls directly.
 */
package com.fentevel.sdk.core.task;

import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.v5.listener.FentevelTaskListener;

public abstract class Task<T> implements FentevelTaskListener<T> {
    @Override
    public abstract void onStart();

    @Override
    public abstract void onComplete(T result);

    @Override
    public abstract void onError(FentevelErrorCode code);

    public abstract void executeTask();
}

/*
 * Sends provisioning progress events to registered listeners on Android's main thread. publish
 * runs the dispatch inline when it is already on the main looper and otherwise posts it through a
 * main-looper Handler. Listeners are called one by one, and a RuntimeException from one does not
 * stop the rest.
 */
package com.fentevel.sdk.v5.manager;

import android.os.Handler;
import android.os.Looper;

import com.fentevel.sdk.v5.listener.FentevelProvisioningProgressListener;
import com.fentevel.sdk.v5.model.FentevelProvisioningProgress;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 长流程配网进展事件总线。
 * <p>
 * 采用轻量级发布-订阅模型：进展事件统一发布，
 * 具体 UI 如何展示由业务侧 Listener 决定。
 */
public final class FentevelProvisioningProgressCenter {

    /**
     * Set semantics ignore duplicate registrations, and copy-on-write iteration walks a snapshot,
     * so an add or remove during dispatch does not disturb a loop already running.
     */
    private final CopyOnWriteArraySet<FentevelProvisioningProgressListener> listeners =
            new CopyOnWriteArraySet<FentevelProvisioningProgressListener>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FentevelProvisioningProgressCenter() {
    }

    private static class Holder {
        private static final FentevelProvisioningProgressCenter INSTANCE =
                new FentevelProvisioningProgressCenter();
    }

    public static FentevelProvisioningProgressCenter getInstance() {
        return Holder.INSTANCE;
    }

    public void addListener(FentevelProvisioningProgressListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(FentevelProvisioningProgressListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void publish(final FentevelProvisioningProgress progress) {
        // With no listeners the event is dropped, not kept for listeners registered later.
        if (progress == null || listeners.isEmpty()) {
            return;
        }

        Runnable dispatchTask = new Runnable() {
            @Override
            public void run() {
                // For a posted task the set is read when the task runs, so a listener removed in
                // between is skipped.
                for (FentevelProvisioningProgressListener listener : listeners) {
                    try {
                        listener.onProvisioningProgress(progress);
                    } catch (RuntimeException ignored) {
                        // Progress callback failures must not affect the provisioning main flow.
                    }
                }
            }
        };

        // Inline dispatch finishes before publish returns, so a main-thread event can reach
        // listeners ahead of events still queued from other threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatchTask.run();
        } else {
            mainHandler.post(dispatchTask);
        }
    }
}

/*
 * Maps low-level device-adding steps onto user-visible provisioning stages. It publishes each
 * change as a FentevelProvisioningProgress through the progress center, tagged with a random
 * operation id and a rising sequence number. Every entry method is synchronized and funnels into
 * emit. emit drops events after a terminal state, events that move to a lower-progress stage, and
 * exact repeats of the previous event. fail reuses the last accepted stage, so a failure is
 * reported at the stage where it happened.
 */
package com.fentevel.sdk.v5.task;

import com.fentevel.sdk.core.error.FentevelErrorCode;
import com.fentevel.sdk.v5.manager.FentevelProvisioningProgressCenter;
import com.fentevel.sdk.v5.model.FentevelProvisioningProgress;
import com.fentevel.sdk.v5.model.FentevelProvisioningStage;
import com.fentevel.sdk.v5.model.FentevelProvisioningState;

import java.util.Locale;
import java.util.UUID;

/**
 * 添加设备内部使用：将底层步骤映射成统一的用户可见阶段和状态。
 */
final class FentevelProvisioningProgressReporter {
    private final String operationId;
    private final String mac;
    private final String productKey;
    private final String channel;
    /**
     * Queried on every published event, so a protocol type learned mid-operation appears in later
     * events; a null provider yields null.
     */
    private final ProtocolTypeProvider protocolTypeProvider;

    /**
     * Pre-incremented on publish, so the first published event carries 1 and dropped events
     * consume no number.
     */
    private long sequence;
    /**
     * Starts at CONNECTING_DEVICE so that start() passes the regression check in emit.
     */
    private FentevelProvisioningStage currentStage = FentevelProvisioningStage.CONNECTING_DEVICE;
    private String lastSignature;
    private boolean terminal;

    FentevelProvisioningProgressReporter(String mac, String productKey, String channel,
                                        ProtocolTypeProvider protocolTypeProvider) {
        this.operationId = UUID.randomUUID().toString();
        // Null MAC and product key become empty strings so published events never carry null for
        // them.
        this.mac = mac == null ? "" : mac;
        this.productKey = productKey == null ? "" : productKey;
        this.channel = normalizeChannel(channel);
        this.protocolTypeProvider = protocolTypeProvider;
    }

    synchronized void start() {
        emit(FentevelProvisioningStage.CONNECTING_DEVICE, FentevelProvisioningState.RUNNING, 0, 0, null);
    }

    synchronized void running(FentevelProvisioningStage stage) {
        emit(stage, FentevelProvisioningState.RUNNING, 0, 0, null);
    }

    /**
     * Each distinct attempt changes the signature, so attempt 1 of 3 and 2 of 3 both publish,
     * while a repeated 2 of 3 is dropped.
     */
    synchronized void bindingAttempt(int attempt, int maxAttempts) {
        emit(FentevelProvisioningStage.BINDING_DEVICE, FentevelProvisioningState.RUNNING,
                attempt, maxAttempts, null);
    }

    synchronized void complete() {
        emit(FentevelProvisioningStage.COMPLETED, FentevelProvisioningState.SUCCESS, 0, 0, null);
    }

    synchronized void fail(FentevelErrorCode error) {
        emit(currentStage, FentevelProvisioningState.FAILED, 0, 0, error);
    }

    private void emit(FentevelProvisioningStage stage, FentevelProvisioningState state,
                      int attempt, int maxAttempts, FentevelErrorCode error) {
        // 过滤终态之后、重复或阶段回退的事件。
        if (terminal || stage == null || state == null) {
            return;
        }
        // Equal progress is allowed, so the same stage can publish again with a different state,
        // attempt or error; only a move to a lower-progress stage is dropped.
        if (stage.getProgress() < currentStage.getProgress()) {
            return;
        }

        String errorCode = error == null ? null : error.getSdkCode();
        String signature = stage.name() + '|'
                + state.name() + '|'
                + attempt + '|'
                + maxAttempts + '|'
                + (errorCode == null ? "" : errorCode);
        if (signature.equals(lastSignature)) {
            return;
        }

        // The stage and signature are recorded before publishing, so a call made during publish is
        // filtered against this event.
        currentStage = stage;
        lastSignature = signature;
        Integer protocolType = protocolTypeProvider == null ? null : protocolTypeProvider.getProtocolType();
        FentevelProvisioningProgress progress = new FentevelProvisioningProgress(
                operationId,
                ++sequence,
                System.currentTimeMillis(),
                mac,
                productKey,
                channel,
                protocolType,
                stage,
                state,
                attempt,
                maxAttempts,
                errorCode,
                error == null ? null : error.getErrorMsg(),
                error == null ? null : error.getNativeCode());

        FentevelProvisioningProgressCenter.getInstance().publish(progress);
        if (state == FentevelProvisioningState.SUCCESS
                || state == FentevelProvisioningState.FAILED
                || state == FentevelProvisioningState.CANCELLED) {
            // The flag is set after publish so the terminal event itself is delivered; every later
            // call to any method is ignored.
            terminal = true;
        }
    }

    private static String normalizeChannel(String channel) {
        // "aws" is matched case-insensitively; any other value, including null, is reported as
        // "paho".
        if (channel != null && "aws".equals(channel.toLowerCase(Locale.ROOT))) {
            return "aws";
        }
        return "paho";
    }

    interface ProtocolTypeProvider {
        Integer getProtocolType();
    }
}

/*
 * Immutable snapshot of one provisioning progress event: every value is set once in the
 * constructor and only read afterwards. The percentage is not passed in but derived from the
 * stage, and the schema version is stamped from the class constant, so neither can disagree with
 * the other fields. Nothing here orders or checks events; sequence and timestamp are stored
 * exactly as the caller gives them.
 */
package com.fentevel.sdk.v5.model;

public final class FentevelProvisioningProgress {
    /**
     * Copied into every instance at construction, so changing it changes the schemaVersion of
     * every snapshot created afterwards.
     */
    public static final int SCHEMA_VERSION = 1;

    private final int schemaVersion;
    private final String operationId;
    private final long sequence;
    private final long timestamp;
    private final String mac;
    private final String productKey;
    private final String channel;
    /**
     * Boxed Integer, so a snapshot can carry no protocol type at all, unlike the int fields, which
     * always hold a number.
     */
    private final Integer protocolType;
    private final FentevelProvisioningStage stage;
    private final FentevelProvisioningState state;
    private final int progress;
    private final int attempt;
    private final int maxAttempts;
    private final String errorCode;
    private final String errorMessage;
    private final String nativeCode;

    public FentevelProvisioningProgress(
            String operationId,
            long sequence,
            long timestamp,
            String mac,
            String productKey,
            String channel,
            Integer protocolType,
            FentevelProvisioningStage stage,
            FentevelProvisioningState state,
            int attempt,
            int maxAttempts,
            String errorCode,
            String errorMessage,
            String nativeCode) {
        this.schemaVersion = SCHEMA_VERSION;
        this.operationId = operationId;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.mac = mac;
        this.productKey = productKey;
        this.channel = channel;
        this.protocolType = protocolType;
        this.stage = stage;
        this.state = state;
        // Derived from the stage: BINDING_DEVICE gives 80 and COMPLETED gives 100, while a null
        // stage gives 0, the same as CONNECTING_DEVICE.
        this.progress = stage != null ? stage.getProgress() : 0;
        this.attempt = attempt;
        this.maxAttempts = maxAttempts;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.nativeCode = nativeCode;
    }

    public int getSchemaVersion() { return schemaVersion; }
    public String getOperationId() { return operationId; }
    public long getSequence() { return sequence; }
    public long getTimestamp() { return timestamp; }
    public String getMac() { return mac; }
    public String getProductKey() { return productKey; }
    public String getChannel() { return channel; }
    public Integer getProtocolType() { return protocolType; }
    public FentevelProvisioningStage getStage() { return stage; }
    public FentevelProvisioningState getState() { return state; }
    public int getProgress() { return progress; }
    public int getAttempt() { return attempt; }
    public int getMaxAttempts() { return maxAttempts; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public String getNativeCode() { return nativeCode; }
}

/*
 * Immutable scan rule built by the nested Builder, whose private constructor copies each builder
 * field one to one. matchesName applies the name filter to each advertised name.
 */
package com.fentevel.sdk.core.ble.scan;

import java.util.Locale;

/**
 * <p>
 * 描述：        扫描规则：按广播名称过滤（fuzzy 时忽略大小写包含匹配，否则全等）、
 *              连接时是否 autoConnect，以及扫描超时（毫秒，0 表示不自动结束）
 * </p>
 */
public class BleScanRuleConfig {

    /**
     * Holds the array passed to setDeviceName itself, not a copy.
     */
    private final String[] deviceNames;
    private final boolean fuzzy;
    private final boolean autoConnect;
    private final long scanTimeOut;

    private BleScanRuleConfig(Builder builder) {
        this.deviceNames = builder.deviceNames;
        this.fuzzy = builder.fuzzy;
        this.autoConnect = builder.autoConnect;
        this.scanTimeOut = builder.scanTimeOut;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /** 未设置名称时全部通过；无名称的广播只在未设置名称时通过 */
    public boolean matchesName(String name) {
        if (deviceNames == null || deviceNames.length == 0) {
            return true;
        }
        if (name == null) {
            return false;
        }
        // Example with fuzzy on and "FENTEVEL": "fentevel-lamp" contains "fentevel" once both are
        // lower-cased, so it passes. In exact mode the whole name must be equal, case included.
        for (String deviceName : deviceNames) {
            // Null entries are skipped, so if every entry is null no named device passes.
            if (deviceName == null) {
                continue;
            }
            // Locale.ROOT keeps lower-casing independent of the device language.
            if (fuzzy ? name.toLowerCase(Locale.ROOT).contains(deviceName.toLowerCase(Locale.ROOT))
                    : name.equals(deviceName)) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private String[] deviceNames;
        private boolean fuzzy;
        private boolean autoConnect;
        /**
         * A 10 s timeout applies unless setScanTimeOut changes it; 0 turns the timeout off.
         */
        private long scanTimeOut = 10000;

        /**
         * Called with no names, this stores an empty array, which lets every advertisement
         * through.
         */
        public Builder setDeviceName(boolean fuzzy, String... names) {
            this.fuzzy = fuzzy;
            this.deviceNames = names;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long scanTimeOut) {
            this.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(this);
        }
    }
}

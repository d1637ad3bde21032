package com.calrovia.plugin.ble.data.other;

/**
 * How long a connection has lasted, in buckets; UNKNOWN when it never started.
 */
public enum TimePeriod {
    /**
     * After UNKNOWN the buckets run from shortest to longest, and the ordinals follow that order.
     */
    UNKNOWN,
    LESS_THAN_10_SECONDS,
    LESS_THAN_1_MINUTE,
    LESS_THAN_5_MINUTES,
    LESS_THAN_30_MINUTES,
    MORE_THAN_30_MINUTES
}

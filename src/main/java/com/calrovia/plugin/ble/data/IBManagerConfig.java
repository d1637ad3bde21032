/*
 * Timing constants in milliseconds, for example 10 * 1000 gives 10000 ms, used for scan, pause and
 * connection-delay intervals.
 */
package com.calrovia.plugin.ble.data;

public abstract class IBManagerConfig {
    public static final long SCANNING_TIME = 10 * 1000;
    public static final long PAUSES_TIME = 10 * 1000;
    public static final long MIN_PAUSES_TIME = 3 * 1000;
    public static final long CONNECTION_DELAY_TIME = 5 * 1000;
}

/*
 * Enumerates four heart-rate sync states, with ordinals running from Unknown at 0 to Restart at 3.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

public enum ATRHeartRateSyncState {

    Unknown,

    Start,
    /**
     * 中止
     */
    Stop,

    Restart;
}

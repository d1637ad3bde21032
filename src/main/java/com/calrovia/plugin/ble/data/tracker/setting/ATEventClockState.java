/*
 * Switch state of an event clock: 0 for disabled, 1 for enabled.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

public enum ATEventClockState {
    Disable(0),
    Enable(1);

    private final int value;

    ATEventClockState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

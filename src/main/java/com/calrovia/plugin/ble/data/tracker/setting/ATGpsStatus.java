package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * Byte 2 of the 0xE1 exercise-notify confirm.
 */
public enum ATGpsStatus {
    Unavailable(0),
    Available(1);

    private final int value;

    ATGpsStatus(int value) {
        this.value = value;
    }

    /**
     * Returns 0 or 1. No lookup maps a byte back to a status.
     */
    public int getGpsStatus() {
        return value;
    }
}

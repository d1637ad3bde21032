package com.calrovia.plugin.ble.data.tracker;

/**
 * Sleep state of a report item; the Cavo profile maps its state nibble onto these values.
 */
public enum ATSleepState {
    /**
     * The values start at 1, and there is no constant for 0.
     */
    Awake(1),
    LightSleep(2),
    DeepSleep(3);

    private final int value;

    ATSleepState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

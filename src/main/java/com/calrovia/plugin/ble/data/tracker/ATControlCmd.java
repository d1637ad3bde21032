package com.calrovia.plugin.ble.data.tracker;

/**
 * Control byte of the 0xC0 frame. Volume is set by ATControlData from the high bit, not looked up.
 */
public enum ATControlCmd {
    Answer(1),
    Mute(2),
    Hangup(3),
    PhoneLocation(4),
    Volume(0x80);

    private final int value;

    ATControlCmd(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Only exact values match. Anything unlisted, for example a volume byte 0x85, returns null.
     */
    public static ATControlCmd getControlCmd(int value) {
        for (ATControlCmd item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}

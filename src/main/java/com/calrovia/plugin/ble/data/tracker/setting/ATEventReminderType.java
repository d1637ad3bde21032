package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * Reminder kind; the values are the ATSettingTag codes of the same items.
 */
public enum ATEventReminderType {
    /**
     * Written as the type byte of the 0xA3 frame. NoDisturb switches items to their disturb part.
     */
    Sedentary(0x16),
    NoDisturb(0x14);

    private final int value;

    ATEventReminderType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

/*
 * Maps the language codes of the language setting item to constants and back.
 */
package com.calrovia.plugin.ble.data.tracker.setting;

/**
 * Language code of the Language (0x17) setting item.
 */
public enum ATLanguage {
    Chinese(0x00),
    English(0x01);

    private final int value;

    ATLanguage(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over the constants; an unknown code such as 0x02 returns null, so callers must
     * check.
     */
    public static ATLanguage getLanguage(int value) {
        for (ATLanguage item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
